/*
 * RecyclerView adapter for a grid of local images, optionally led by a camera tile at position 0.
 * It keeps all images and the selected subset in two lists. setImages replaces the data and clears
 * the selection, while selectPaths and toggleSelect change the selection. Each bind draws the
 * checkmark and mask from the selection and loads a Fresco thumbnail sized to the column width.
 * With the camera tile shown, adapter positions sit one ahead of indexes in the image list, and
 * the click listener receives adapter positions.
 */
package me.nereo.multi_image_selector.adapter;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.bean.Image;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Image> images = new ArrayList<>();
    private List<Image> selectedImages = new ArrayList<>();
    /**
     * Screen width divided by the column count; it is used as the decode size for thumbnails.
     */
    final int columnWidth;

    private boolean showCamera = true;
    private boolean showCheckmark = true;

    public ImageGridAdapter(Context content, boolean showCamera, int column) {
        this.showCamera = showCamera;

        WindowManager wm = (WindowManager) content.getSystemService(Context.WINDOW_SERVICE);
        int width;
        // Display.getSize exists only from API 13, so older devices use the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            width = wm.getDefaultDisplay().getWidth(); // deprecated
        }
        // Integer division drops the remainder; for example, 1080 / 4 = 270 px. column must be
        // non-zero.
        columnWidth = width / column;
    }

    private Image findImageByPath(String path) {
        if (images != null && images.size() > 0) {
            for (Image image : images) {
                // Paths match case-insensitively, and the first match wins.
                if (image.path.equalsIgnoreCase(path)) {
                    return image;
                }
            }
        }
        return null;
    }

    private void bindImage(ImageViewHolder holder, Image image) {
        if (image == null) {
            return;
        }

        SimpleDraweeView imageView = holder.findView(R.id.image);
        ImageView checkmark = holder.findView(R.id.checkmark);
        View mask = holder.findView(R.id.mask);

        if (showCheckmark) {
            checkmark.setVisibility(View.VISIBLE);
            // Membership in the selection chooses the checkmark drawable and whether the dimming
            // mask shows.
            if (selectedImages.contains(image)) {
                checkmark.setImageResource(R.drawable.btn_selected);
                mask.setVisibility(View.VISIBLE);
            } else {
                checkmark.setImageResource(R.drawable.btn_unselected);
                mask.setVisibility(View.GONE);
            }
        } else {
            checkmark.setVisibility(View.GONE);
        }

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + image.path))
                .setLocalThumbnailPreviewsEnabled(true)
                .setAutoRotateEnabled(true)
                .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setUseLastFrameForPreview(true).build())
                .build();

        // Passing the old controller lets Fresco reuse it when a recycled view is rebound.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build();

        imageView.setController(controller);
    }

    public Image getImage(int position) {
        // Indexes the image list directly, with no camera offset; positions at or past the end
        // return null.
        if (images != null && position < images.size()) {
            return images.get(position);
        }
        return null;
    }

    public void selectPaths(ArrayList<String> paths) {
        // Paths with no matching image are skipped.
        for (String path : paths) {
            Image image = findImageByPath(path);
            if (image != null) {
                selectedImages.add(image);
            }
        }
        // Refreshes whenever the selection is non-empty afterwards, including selections made
        // before this call.
        if (selectedImages.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * 设置数据集
     * @param image images
     */
    public void setImages(List<Image> image) {
        // Old selections point at entries of the previous data, so they are dropped before
        // replacement.
        selectedImages.clear();

        if (image!=null && image.size()>0) {
            this.images.clear();
            // Copies the entries into the adapter's own list, so later changes to the caller's
            // list are not seen.
            this.images.addAll(image);
        } else {
            this.images.clear();
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;

    }

    /**
     * Flips membership and redraws the whole grid to update checkmarks and masks.
     */
    public void toggleSelect(Image image) {
        if (selectedImages.contains(image)) {
            selectedImages.remove(image);
        } else {
            selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so the change shows only on the next bind.
     */
    public void setShowCheckmark(boolean chs) {
        this.showCheckmark = chs;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean b) {
        // An unchanged value skips the full refresh.
        if (showCamera == b) return;

        showCamera = b;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 10 images with the camera tile shown give 11 items.
        return showCamera ? images.size()+1 : images.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the camera tile and type 1 an image; onCreateViewHolder depends on these
        // values.
        return (showCamera && position==0) ? 0 : 1;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The listener is attached on each bind and captures the position at bind time.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }

        // With no images, only the click handler is bound, so a camera-only grid still works.
        if (images != null && images.size() > 0) {
            if (showCamera && position==0) {
                return;
            }

            // With the camera tile shown, adapter position 3 maps to image index 2.
            Image image = images.get(showCamera ? position-1 : position);
            bindImage((ImageViewHolder)holder, image);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater cin = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = cin.inflate(R.layout.list_item_camera, parent, false);
            return new CameraViewHolder(view);
        }
        View view = cin.inflate(R.layout.list_item_image, parent, false);
        return new ImageViewHolder(view);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private View view;
        public ImageViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }

        /**
         * Caches child lookups in a SparseArray kept in the item view's tag, so findViewById runs
         * once per id per view; the tag must hold nothing else.
         */
        public <T extends View> T findView(@IdRes int id) {
            SparseArray<View> arrays = (SparseArray<View>) view.getTag();
            if (arrays == null) {
                arrays = new SparseArray<>();
                view.setTag(arrays);
            }
            View v = arrays.get(id);
            if (v == null) {
                v = view.findViewById(id);
                arrays.put(id, v);
            }
            return (T)v;
        }
    }

    public static class CameraViewHolder extends RecyclerView.ViewHolder {

        public CameraViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Null until setOnItemClickListener is called; while null, binds attach no click handlers.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
