/*
 * IOException subtype that declares no members of its own.
 */
package com.bradedex.rconqueryclient.exceptions;

import java.io.IOException;

public class QueryIoException extends IOException {
}
