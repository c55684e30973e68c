/*
 * Feeds a grid with one SeriesWorkGridView per Work, pairing each work with the WorkDownloader at
 * the same index in a parallel list. getView either inflates a new view or reuses the recycled
 * one. In both cases it rebinds the view to the current position and attaches the shared click
 * listener. measureItems runs every item through getView with no recycled view and measures it at
 * a fixed column width.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;
import com.tsunamituna.reader.R;

import java.util.LinkedList;
import java.util.List;

public class SeriesWorkAdapter
        extends BaseAdapter {

    /**
     * Indexed in step with works: getView reads the same position from both lists, so this list
     * must hold at least getCount() entries or get throws IndexOutOfBoundsException.
     */
    private LinkedList<WorkDownloader> downloaders;
    private List<Work> works;
    private Context context;
    private View.OnClickListener clickListener;

    public SeriesWorkAdapter(Context context, LinkedList<WorkDownloader> downloaders, List<Work> works, View.OnClickListener clickListener) {
        this.context = context;
        this.downloaders = downloaders;
        this.works = works;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // The count comes from works alone, so any extra downloaders are never shown.
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesWorkGridView workView;
        LayoutInflater li = LayoutInflater.from(context);
        if(convertView == null) {
            WorkDownloader downloader = downloaders.get(position);
            Work work = works.get(position);
            workView = (SeriesWorkGridView) li.inflate(R.layout.view_series_work_grid, parent, false);
            workView.bind(work, downloader);
        } else {
            workView = (SeriesWorkGridView) convertView;
            workView.bind(works.get(position), downloaders.get(position));
        }
        // Set on every call because a recycled view may have been bound at another position; all
        // items share the one listener given to the constructor.
        workView.setOnClickListener(clickListener);
        return workView;
    }

    public void measureItems(int columnWidth) {

        // Width is pinned to the column and height is left unbounded, so each view reports its
        // natural height for that width.
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(columnWidth,
                View.MeasureSpec.EXACTLY);
        int childHeightSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec
                        .UNSPECIFIED);
        int count = getCount();
        for(int i = 0; i < count; i++) {
            // A null convertView forces a fresh inflation for every item, and the null parent
            // means the inflated view gets no layout params from a parent.
            SeriesWorkGridView view = (SeriesWorkGridView) getView(i, null, null);
            view.measure(childWidthSpec, childHeightSpec);
        }
    }
}
