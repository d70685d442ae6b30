// Stand-in for the unserved library com.roughike.bottombar (BottomBar): a row of tabs read from the XML resource
// given as app:bb_tabXmlResource (<tabs><tab id="@+id/..." title="..." icon="@drawable/..."/>...</tabs>).
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratara.base.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BottomBar extends LinearLayout implements View.OnClickListener {

    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;
    private int currentTabId = View.NO_ID;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only the tab XML attribute is read in this stub; the library's BottomBar also takes
        // styling and behaviour attributes, such as tab colours and inactive alpha, which this
        // stub ignores.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int tabXmlResource = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabXmlResource != 0) {
            addTabs(tabXmlResource);
        }
    }

    private void addTabs(int xmlResource) {
        XmlResourceParser parser = getResources().getXml(xmlResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    // Each tab gets just its id, title and icon here, while the library also reads
                    // per-tab attributes such as active and inactive colours from the same XML.
                    addTab(parser.getAttributeResourceValue(null, "id", View.NO_ID),
                            titleRes != 0 ? getResources().getString(titleRes) : parser.getAttributeValue(null, "title"),
                            parser.getAttributeResourceValue(null, "icon", 0));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("bad tab resource", e);
        } finally {
            parser.close();
        }
    }

    private void addTab(int id, String title, int icon) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setId(id);
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        tab.setOnClickListener(this);
        if (icon != 0) {
            ImageView iconView = new ImageView(getContext());
            iconView.setImageResource(icon);
            tab.addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (currentTabId == View.NO_ID) {
            currentTabId = id;
        }
        showSelection();
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(tab.getId() == currentTabId);
            tab.setAlpha(tab.getId() == currentTabId ? 1f : 0.6f);
        }
    }

    /** The listener hears of the current tab at once. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentTabId != View.NO_ID) {
            listener.onTabSelected(currentTabId);
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    @Override
    public void onClick(View tab) {
        if (tab.getId() == currentTabId) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(currentTabId);
            }
            return;
        }
        currentTabId = tab.getId();
        showSelection();
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(currentTabId);
        }
    }
}
