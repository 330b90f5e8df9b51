/*
 * Shows an image message as a thumbnail sized to fit a 160dp square while keeping its aspect
 * ratio. bindData prepares the content when a local path exists but is not ready, then sizes the
 * view from the stored width and height. It then loads, through Glide, a failure picture, the
 * local file, or a network image with a smaller preview as its thumbnail. Tapping a loaded image
 * passes the message to the click callback.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import fellow.gochat.R;
import fellow.gochat.model.ImageContent;
import fellow.gochat.model.Message;

import timber.log.Timber;

public class TalkImageViewHolder extends TalkBaseViewHolder {

    ImageView thumb;

    public TalkImageViewHolder(Context context, ViewGroup root, Position position, boolean showName) {
        super(context, root, position, showName);
    }

    @Override
    protected void initView() {
        super.initView();
        // The inflated layout's root is the ImageView itself; when added to the LinearLayout
        // wrapper it gets LinearLayout params, which adjust casts to.
        thumb = (ImageView) View.inflate(getContext(), R.layout.talk_inner_img, null);
        wrapper.addView(thumb);
    }

    // 按 160dp 上限等比缩放图片显示尺寸
    private void adjust(ImageContent ic, ViewGroup.LayoutParams lp) {

        int imageHeight = ic.h;
        int imageWidth = ic.w;
        float scale = getContext().getResources().getDisplayMetrics().density;

        // Limits are in pixels: at density 2 each is 320.
        int maxWidthInPx = (int) (160 * scale);
        int maxHeightInPx = (int) (160 * scale);
        float bi = 1;
        float ratio = (float) imageWidth / imageHeight;
        // Example at density 2: an 800x400 image has ratio 2, so width becomes 320, bi 0.4 and
        // height 160; a 100x50 image is under both limits and keeps its own pixel size.
        if (imageWidth > maxWidthInPx || imageHeight > maxHeightInPx) {
            if (ratio >= 1) {
                lp.width = maxWidthInPx;
                bi = (float) (maxWidthInPx) / imageWidth;
                lp.height = (int) (((float) imageHeight) * bi);
            } else {
                // Taller images are fitted by height instead: 400x800 gives height 320 and width
                // 160.
                lp.height = maxHeightInPx;
                bi = (float) (maxHeightInPx) / imageHeight;
                lp.width = (int) (((float) imageWidth) * bi);
            }
        } else {
            lp.width = imageWidth;
            lp.height = imageHeight;
        }

        // Changes the view's own params object in place, so no setLayoutParams call follows.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
        llp.setMargins(0, 0, (int) (5 * scale), 0);
        llp.gravity = Gravity.RIGHT;
    }

    @Override
    public void bindData(Message mesg, ChatActivity.ItemClicked clickCallback) {
        super.bindData(mesg, clickCallback);
        try {
            if (mesg.getInner() != null) {
                // A null local path is only logged; the load branch below still decides what is
                // shown.
                if (mesg.getInner().getLocalPath() == null) {
                    Timber.d("内容为空？？？");
                } else if (!mesg.getInner().ready()) {
                    // 内容未就绪时先准备
                    mesg.getInner().prepare(null);
                }
            }
        } catch (Exception e) {
            // On an exception nothing is loaded and no click handler is set during this bind.
            e.printStackTrace();
            return;
        }
        ImageContent ic = (ImageContent) mesg.getInner();

        adjust(ic, thumb.getLayoutParams());

        // 没有地址也没有本地文件时显示失败图；本地就绪则直接加载本地文件，否则先显示缩略图再加载网络图
        if (ic.url == null && !ic.ready()) {
            Glide.with(getContext()).load(R.drawable.img_failed).apply(new RequestOptions().fitCenter()).into(thumb);
        } else {
            if (ic.ready()) {
                Glide.with(getContext()).load(ic.getLocalPath()).apply(new RequestOptions().fitCenter()).into(thumb);
            } else {
                // prepare is called again with no callback, and the view loads from the network
                // instead of waiting for it.
                ic.prepare(null);
                // sUrl is the main request and xsUrl its thumbnail, shown until the main image
                // arrives.
                RequestBuilder<Drawable> thumbnailRequest = Glide.with(getContext()).load(ic.xsUrl());
                Glide.with(getContext())
                        .load(ic.sUrl())
                        .thumbnail(thumbnailRequest)
                        .apply(new RequestOptions().fitCenter())
                        .into(thumb);
            }
            // Set only when there is an image to show; the failure picture gets no new listener.
            thumb.setOnClickListener((view) -> {
                clickCallback.onClick(mesg);
            });
        }
    }
}
