/*
 * Turns ShareItems into list rows, showing each item's icon resource and title.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.R;

import java.util.List;

/**
 * Rows of the share screen: icon and title, in the list's order.
 */
public class ShareItemAdapter extends ArrayAdapter<ShareItem> {

    public ShareItemAdapter(Context context, List<ShareItem> items) {
        // Resource 0 is unused; getView inflates listitem_share itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareItem item = getItem(position);
        // Only inflates when there is no recycled row; both fields are set on every call, so
        // reused rows are fully overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_share, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(item.getIconResId());
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(item.getTitle());
        return convertView;
    }
}
