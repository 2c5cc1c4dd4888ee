// Stand-in for the design library's NavigationView: a vertical LinearLayout that shows the items
// of its app:menu as rows above the child views of its layout, and reports a tapped item.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradedex.rconqueryclient.R;

public class NavigationView extends LinearLayout {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem menuItem);
    }

    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new PopupMenu(context, this).getMenu();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
        new MenuInflater(context).inflate(a.getResourceId(R.styleable.NavigationView_menu, 0), menu);
        a.recycle();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> {
                if (listener != null && listener.onNavigationItemSelected(item)) {
                    setCheckedItem(item.getItemId());
                }
            });
            addView(row);
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the item with this id as the checked one, with a shaded row. */
    public void setCheckedItem(int id) {
        for (int i = 0; i < menu.size(); i++) {
            boolean checked = menu.getItem(i).getItemId() == id;
            menu.getItem(i).setCheckable(true).setChecked(checked);
            getChildAt(i).setBackgroundColor(checked ? 0xFFCCDDFF : 0x00000000);
        }
    }
}
