/*
 * Checked exception for invalid data whose constructor prints the given message to standard
 * output.
 */
package com.bradedex.rconqueryclient.exceptions;

public class InvalidDataException extends Exception  {

    public InvalidDataException( String message ) {
        System.out.println( "Invalid data caused by: "+ message );
    }
}
