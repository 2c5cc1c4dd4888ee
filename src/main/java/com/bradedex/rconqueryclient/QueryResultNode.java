package com.bradedex.rconqueryclient;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that handles arbitrary query result data returned from the server in a key-value fashion.
 */
public class QueryResultNode implements Parcelable {
    private final String name;
    private final String value;
    private List<QueryResultNode> children = new ArrayList<QueryResultNode>();

    /**
     * Initializes a new instance of the {@link QueryResultNode} class.
     *
     * @param name  The name.
     * @param value The value.
     */
    public QueryResultNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The read order must mirror writeToParcel: name, value, presence byte, then the list. The
     * presence byte keeps a null list distinct from an empty one.
     */
    protected QueryResultNode(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
        if (in.readByte() == 0x01) {
            this.children = new ArrayList<QueryResultNode>();
            in.readList(this.children, QueryResultNode.class.getClassLoader());
        } else {
            this.children = null;
        }
    }

    /**
     * Gets the child nodes of this {@link QueryResultNode}.
     *
     * @return The children.
     */
    public List<QueryResultNode> getChildren() {
        return this.children;
    }

    /**
     * Gets the name of this {@link QueryResultNode}.
     *
     * @return The name.
     */
    public String getName() {
        return this.name;
    }


    /**
     * Gets the value of this {@link QueryResultNode}.
     *
     * @return The value.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Finds the child with the specified name.
     *
     * @param name The name.
     * @return The child; null if not found.
     */
    public QueryResultNode findChild(String name) {
        for (QueryResultNode node : this.children) {
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Finds the specified descendant which has the specified name
     *
     * @param name The name.
     * @return The node; null if not found.
     */
    public QueryResultNode findDescendant(String name) {
        QueryResultNode descendant = findChild(name);
        if (descendant == null) {
            for (QueryResultNode node : this.children) {
                descendant = node.findDescendant(name);
                if (descendant != null) {
                    return descendant;
                }
            }
        }
        return descendant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
        if (this.children == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.children);
        }
    }

    /**
     * Required by Parcelable. Nested nodes are rebuilt through readList with this class's loader.
     */
    public static final Creator<QueryResultNode> CREATOR = new Creator<QueryResultNode>() {
        @Override
        public QueryResultNode createFromParcel(Parcel in) {
            return new QueryResultNode(in);
        }

        @Override
        public QueryResultNode[] newArray(int size) {
            return new QueryResultNode[size];
        }
    };
}
