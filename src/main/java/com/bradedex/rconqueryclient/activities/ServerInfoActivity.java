/*
 * Reads a title and a parcelled QueryResultNode from the intent and wraps each direct child of
 * that node in its own QueryTypeSelector, so ServerInfoAdapter shows one block per child, in the
 * same order. Without an "info" extra the list simply stays empty.
 */
package com.bradedex.rconqueryclient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.bradedex.rconqueryclient.QueryResultNode;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.adapter.ServerInfoAdapter;
import com.bradedex.rconqueryclient.data.QueryTypeSelector;

/**
 * Details of a queried server: one block per child of the "info" extra (info, rules, players).
 */
public class ServerInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_info);
        setTitle(getIntent().getStringExtra("title"));

        ServerInfoAdapter adapter = new ServerInfoAdapter();
        QueryResultNode info = getIntent().getParcelableExtra("info");
        if (info != null) {
            for (QueryResultNode child : info.getChildren()) {
                QueryTypeSelector selector = new QueryTypeSelector();
                selector.node = child;
                adapter.addItem(selector);
            }
        }
        ((RecyclerView) findViewById(R.id.recycler_server_info)).setAdapter(adapter);
    }
}
