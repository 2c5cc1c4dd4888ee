/*
 * Maps the held node's name to an index: info 0, rules 1, players 2, anything else -1.
 */
package com.bradedex.rconqueryclient.data;

import com.bradedex.rconqueryclient.QueryResultNode;

public class QueryTypeSelector {
    public QueryResultNode node;
    
    public int getTypeIndex() {
        return node.getName().equals( "info" ) ? 0 :
            node.getName().equals( "rules" ) ? 1 : node.getName().equals( "players" ) ? 2 : 
            -1;
    }//END METHOD
    
}
