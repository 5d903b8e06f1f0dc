/*
 * Builds the album from LocalRecLoader's video and image files, sorted by modification time, and
 * keeps three collections. allRecs holds everything on disk, recs holds what the filter lets
 * through and the rows show, and selected holds the marked records, which can include ones the
 * filter now hides. load rebuilds allRecs and then applyFilter rebuilds recs; setFilter,
 * refreshLocalRec and deleteSelected each end in one of these. A long press asks the UtilsFrag to
 * enter edit mode with a listener that marks the pressed row. enterSelectModeWithListener runs
 * such a listener only after clearing the marks.
 */
package com.landalia.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.activity.ImageSeeActivity;
import com.landalia.entity.FilterOption;
import com.landalia.entity.LocalRec;
import com.landalia.fragment.UtilsFrag;
import com.landalia.util.BitmapUtil;
import com.landalia.util.LocalRecLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The album's rows: the screenshots and recordings on disk, newest first, through the filter if
 * one is set. A tap opens the viewer; in selection mode a tap marks the row, and a long press
 * starts selection mode with that row marked.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

    private final Context context;
    private final UtilsFrag frag;
    /**
     * Holds every record on disk, newest first; getAllRecs hands out this live list.
     */
    private final List<LocalRec> allRecs = new ArrayList<LocalRec>();
    /**
     * The filtered view of allRecs that the rows show; adapter positions index this list.
     */
    private final List<LocalRec> recs = new ArrayList<LocalRec>();
    /**
     * Marks are kept by record object, so LocalRec's equals and hashCode decide what counts as the
     * same record.
     */
    private final Set<LocalRec> selected = new HashSet<LocalRec>();
    private FilterOption filterOption;
    private boolean selectMode;
    private final int thumbSize;

    public PhotoAdapter(Context context, UtilsFrag frag) {
        this.context = context;
        this.frag = frag;
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumb_size);
        load();
    }

    /**
     * Reads the files again, newest first, and applies the filter.
     */
    private void load() {
        allRecs.clear();
        for (File file : LocalRecLoader.getVideoFiles()) {
            allRecs.add(LocalRecLoader.toLocalRec(file, LocalRec.Type.TypeVideo));
        }
        for (File file : LocalRecLoader.getImageFiles()) {
            allRecs.add(LocalRecLoader.toLocalRec(file, LocalRec.Type.TypeImage));
        }
        Collections.sort(allRecs, new Comparator<LocalRec>() {
            @Override
            public int compare(LocalRec a, LocalRec b) {
                // The arguments are reversed to put the newest first: a file modified at 200 sorts
                // before one modified at 100.
                return Long.compare(b.file.lastModified(), a.file.lastModified());
            }
        });
        // After a reload, only marks equal to a record still on disk are kept, so removed files
        // drop out of the selection.
        selected.retainAll(allRecs);
        applyFilter();
    }

    private void applyFilter() {
        recs.clear();
        for (LocalRec rec : allRecs) {
            if (filterOption == null || filterOption.accept(rec)) {
                recs.add(rec);
            }
        }
        if (filterOption != null) {
            // The filter gets a copy, so later clears of recs here leave its results intact. The
            // viewer receives this filter with each tapped record.
            filterOption.setFilterResults(new ArrayList<LocalRec>(recs));
        }
        notifyDataSetChanged();
    }

    public int getPhotoCount() {
        return allRecs.size();
    }

    public List<LocalRec> getAllRecs() {
        return allRecs;
    }

    public List<LocalRec> getRecs() {
        return recs;
    }

    /**
     * @param filterOption null shows every record
     */
    public void setFilter(FilterOption filterOption) {
        this.filterOption = filterOption;
        applyFilter();
    }

    /**
     * The record was changed on disk (e.g. deleted in the viewer): the list is read again.
     */
    public void refreshLocalRec(LocalRec rec) {
        load();
        // The content is shown again only when records remain; nothing here switches to the empty
        // view.
        if (allRecs.size() > 0) {
            frag.showContentView();
            frag.showSelectAllView();
        }
    }

    public void deleteSelected() {
        for (LocalRec rec : selected) {
            // File.delete returns false for a file it could not remove; such a file is found again
            // by the reload below and stays in the list.
            rec.file.delete();
        }
        selected.clear();
        load();
        // Only when nothing at all is left does the fragment leave edit mode and show the empty
        // view. Otherwise it stays in edit mode with no marks.
        if (allRecs.size() == 0) {
            frag.exitEditMode();
            frag.hideSelectAllView();
            frag.showEmptyView();
        }
    }

    public void selectAll() {
        // Marks only the rows that pass the filter; hidden records keep whatever mark they had.
        selected.addAll(recs);
        notifyDataSetChanged();
    }

    public void unselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void enterSelectMode() {
        selectMode = true;
        // The mode starts with no marks, so anything to be marked must be added after this.
        selected.clear();
        notifyDataSetChanged();
    }

    public void enterSelectModeWithListener(AdapterEvents.OnEditListener listener) {
        enterSelectMode();
        // The listener runs after the clear, so any mark it adds is kept.
        listener.onEditModeEntered();
    }

    public void exitSelectMode() {
        selectMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position) {
        final LocalRec rec = recs.get(position);
        if (rec.type == LocalRec.Type.TypeVideo) {
            // Video thumbnails come from the platform's frame extractor and pictures from a
            // sampled decode at thumbSize, both done on every bind.
            holder.thumbView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(rec.file.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND));
            holder.typeView.setText(R.string.video);
        } else {
            holder.thumbView.setImageBitmap(BitmapUtil.decodeSampledFile(rec.file, thumbSize, thumbSize));
            holder.typeView.setText(R.string.picture);
        }
        holder.nameView.setText(rec.file.getName());
        holder.dateView.setText(rec.getRecDate());
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.checkView.setSelected(selected.contains(rec));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    // Set.remove returns false when the record wasn't marked, so one tap flips the
                    // mark either way.
                    if (!selected.remove(rec)) {
                        selected.add(rec);
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    Intent intent = new Intent(context, ImageSeeActivity.class);
                    intent.putExtra("localrec", rec);
                    intent.putExtra("filterOption", filterOption);
                    context.startActivity(intent);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectMode) {
                    // In selection mode the long press is not consumed and does nothing here.
                    return false;
                }
                frag.enterEditModeWithListener(new AdapterEvents.OnEditListener() {
                    @Override
                    public void onEditModeEntered() {
                        // Runs when the fragment reports that edit mode was entered, and marks the
                        // pressed row.
                        selected.add(rec);
                    }
                });
                // Consuming the press keeps the click listener from also firing for it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return recs.size();
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView typeView;
        TextView nameView;
        TextView dateView;
        ImageView checkView;

        PhotoHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_photo_thumb);
            typeView = (TextView) itemView.findViewById(R.id.tv_photo_type);
            nameView = (TextView) itemView.findViewById(R.id.tv_photo_name);
            dateView = (TextView) itemView.findViewById(R.id.tv_photo_date);
            checkView = (ImageView) itemView.findViewById(R.id.iv_photo_check);
        }
    }
}
