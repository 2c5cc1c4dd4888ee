/*
 * Loads a list of game definitions from an XML asset and answers lookups by game name. load opens
 * the asset and hands the stream to parse, which walks the root games element and builds one
 * GameDefinition per game child through parseGame, which in turn collects map children through
 * parseMap; any other element is passed over with skip. The parsed list replaces the games field
 * only when parsing finishes without an exception, so lookups see either the previous list or a
 * complete new one. getGameDetails needs the Context stored by load to resolve the icon drawable,
 * so load must run first.
 */
package com.bradedex.rconqueryclient;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameDatabase {
    /**
     * One parsed game element; maps is keyed by each map's Code attribute lowercased, with that
     * map's File attribute as the value.
     */
    public static class GameDefinition {
        public final String name;
        public final String queryProtocol;
        public final String rconProtocol;
        public final int defaultPort;
        public final String resourceId;
        public final Map<String, String> maps;

        private GameDefinition(String n, String q, String r, int port, String resourceId, Map<String, String> mapList){
            this.name = n;
            this.queryProtocol = q;
            this.rconProtocol = r;
            this.defaultPort = port;
            this.resourceId = resourceId;
            this.maps = mapList;
        }
    };

    /**
     * Starts empty, so indexOf returns -1 for every name until a load succeeds.
     */
    private List<GameDefinition> games;
    private Context context;

    public GameDatabase() {
        this.games = new ArrayList<GameDefinition>();
    }

    public void load(String path, Context context) {
        // Kept for getGameDetails, which resolves icons through this context's resources.
        this.context = context;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            // path is relative to the app's assets; if it cannot be opened the method returns
            // early and the existing list is left untouched.
            inputStream = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            // parse closes the stream itself; on any parse failure the exception is printed and
            // games keeps its previous contents.
            this.games = parse(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDefault(String path, Context context) {
        this.context = context;
        load("GameList.xml", context);
    }

    public String[] getNames(){
        String[] results = new String[this.games.size()];
        for(int i = 0; i < this.games.size(); i++){
            results[i] = this.games.get(i).name;
        }
        return results;
    }

    public GameInfo getGameDetails(String name) {
        int index = indexOf(name);
        GameDefinition game = (index == -1) ? null : this.games.get(index);
        // The protocol strings are compared with the literal text "null" to set the two enabled
        // flags, so an attribute written as "null" in the XML marks that feature as off. The icon
        // id comes from looking up resourceId among this package's drawable resources;
        // getIdentifier returns 0 when no such drawable exists.
        return (game == null) ? null : new GameInfo(game.name, game.rconProtocol, game.queryProtocol, !game.rconProtocol.equals("null"), !game.queryProtocol.equals("null"), context.getResources().getIdentifier(game.resourceId, "drawable", context.getPackageName()));
    }

    public GameDefinition getEntry(String name) {
        return this.games.get(indexOf(name));
    }


    public int getDefaultPort(String name){
        return this.games.get(indexOf(name)).defaultPort;
    }

    /**
     * Linear, case-sensitive scan that returns the first match if names repeat, or -1 when the
     * name is absent.
     */
    public int indexOf(String gameName) {
        for(int i = 0; i < this.games.size(); i++){
            if(this.games.get(i).name.equals(gameName)){
                return i;
            }
        }
        return -1;
    }

    private List<GameDefinition> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        List<GameDefinition> games = new ArrayList<GameDefinition>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so tags and attributes are matched by their plain
            // written names with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // Moves to the root element and throws XmlPullParserException unless it is <games>.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "games");

            // The loop ends at the first END_TAG reached at this level, which is </games>, because
            // parseGame and skip each consume a child element through its own end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("game")) {
                    games.add(parseGame(parser));
                } else {
                    skip(parser);
                }
            }
        } finally {
            // Closed in finally so the asset stream is released even when parsing throws.
            inputStream.close();
        }
        return games;
    }

    /**
     * Consumes the current element and all its descendants by counting depth: each start tag adds
     * one and each end tag subtracts one, so it stops right after the matching end tag. For
     * <a><b/></a> depth goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private GameDefinition parseGame(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> maps = new HashMap<String, String>();

        parser.require(XmlPullParser.START_TAG, null, "game");
        // Missing attributes come back as null. DefaultPort must be a decimal integer, or parseInt
        // throws NumberFormatException and the whole load is abandoned.
        String gameName = parser.getAttributeValue(null, "Name");
        String queryProtocol = parser.getAttributeValue(null, "QueryProtocol");
        String rConProtocol = parser.getAttributeValue(null, "RConProtocol");
        int defaultPort = Integer.parseInt(parser.getAttributeValue(null, "DefaultPort"));
        String resourceId = parser.getAttributeValue(null, "ResourceID");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("map")) {
                android.support.v4.util.Pair<String, String> map = parseMap(parser);
                // Codes are lowercased so lookups can ignore case; a repeated code overwrites the
                // earlier File value.
                maps.put(map.first.toLowerCase(), map.second);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "game");
        return new GameDefinition(gameName, queryProtocol, rConProtocol, defaultPort, resourceId, maps);
    }

    private android.support.v4.util.Pair<String, String> parseMap(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "map");
        String tag = parser.getName();
        String relPath = null;
        String code = null;

        if (tag.equals("map")) {
            code = parser.getAttributeValue(null, "Code");
            relPath = parser.getAttributeValue(null, "File");
            // The map element must be empty: nextTag throws if non-whitespace text follows, and
            // require throws if the next tag is not </map>.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "map");
            return new android.support.v4.util.Pair<String, String>(code, relPath);
        }
        return null;
    }
}
