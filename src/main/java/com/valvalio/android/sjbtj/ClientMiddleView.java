/*
 * Builds a user-center panel holding a list whose rows all use one plain layout, with a tappable
 * image as the list footer. initView inflates the root layout, wires the footer and sets the
 * adapter. ClientListAdapter reads the same items list, so each footer tap grows the list by one
 * row and then zooms that new row in.
 */
package com.valvalio.android.sjbtj;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class ClientMiddleView extends BaseMiddleView {

    private ListView listView;
    private View footerView;
    private ImageView footerImage;
    private ClientListAdapter listAdapter;
    /**
     * Backing data for the adapter. It starts empty, so the list shows only the footer until the
     * first tap.
     */
    private ArrayList<Integer> items;

    public ClientMiddleView(Context con) {
        super(con);
    }

    @Override
    protected void initView() {
        rootLayout = (ViewGroup) View.inflate(context, R.layout.usercenter_client_middle, null);
        listView = (ListView) findView(R.id.lv_us_client);
        listAdapter = new ClientListAdapter();
        items = new ArrayList<Integer>();

        footerView = View.inflate(context, R.layout.usercenter_client_middle_listview_footer, null);
        footerImage = (ImageView) footerView.findViewById(R.id.iv_us_client_footer);
        footerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending before notifying means the ListView's next call to getCount returns
                // one more, which makes it build the new row.
                items.add(8);
                listAdapter.notifyDataSetChanged();
                // animate the newly added row once the list has laid it out
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The new row is the last adapter position. With 5 items that is position
                        // 4.
                        int position = listAdapter.getCount() - 1;
                        // getChildAt counts only the rows on screen, so the adapter position is
                        // shifted by the first visible position. For example, with position 9 and
                        // first visible position 4 it takes child 5.
                        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.umeng_xp_zoom_in);
                        anim.setDuration(500);
                        v.startAnimation(anim);
                    };
                }, 16);
            }
        });
        // The footer is added before setAdapter. On platform versions before API 19, adding a
        // footer after an adapter is set throws an exception.
        listView.addFooterView(footerView);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void setListener() {
    }

    private class ClientListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the ListView offers one. The tag is reset on every
            // call, so it always holds the row's current position.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.usercenter_client_middle_listview_item, null);
            }
            convertView.setTag(position);
            return convertView;
        }

    }

    @Override
    protected String getViewName() {
        return "UserCenterClientMiddleView";
    }
}
