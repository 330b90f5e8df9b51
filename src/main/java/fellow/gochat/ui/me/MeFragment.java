/*
 * Shows the signed-in user's "me" screen as a RecyclerView list of menu rows and acts on row taps:
 * changing the avatar, opening the trade history, or logging out. The constructor builds the menu
 * list once; onCreateView hands that same list to MenuAdapter and to both item decorations, so
 * later edits to it show after a notify call. Changing the avatar runs through the picture
 * selector and returns to onActivityResult under request code 188. There the cropped image is
 * uploaded, and the stored user and the first row's icon are updated.
 */
package fellow.gochat.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.ImageContent;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.User;
import fellow.gochat.service.LongService;
import fellow.gochat.ui.activity.TradesActivity;
import fellow.gochat.ui.view.InnerThinDecoration;
import fellow.gochat.ui.view.ThickDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Implements MenuSeed.Clickable so the adapter can report row taps back here by menu id.
 */
public class MeFragment extends Fragment implements MenuSeed.Clickable {
    MenuAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Built once in the constructor and shared by reference with the adapter and decorations;
     * index 0 must stay the identity row, because the avatar upload rewrites menus.get(0).
     */
    List<MenuSeed> menus = new ArrayList<>();
    /**
     * Set in onCreateView and replaced by updateToRemote after a successful save; its uid is sent
     * with each attribute update.
     */
    User theUser;

    /**
     * Row order here is the display order; the ids given to MenuSeed are the strings onClick
     * compares against. The current user is read at construction time for the identity row.
     */
    public MeFragment() {
        menus.add(new MenuSeed("NICKNAME").asIdentityMenu(GoChat.i.getCurrentUser()).asFirst());
        menus.add(new MenuSeed("AVATAR").asIconMenu("修改头像", R.drawable.ic_insert_photo_24dp).asLast());
        menus.add(new MenuSeed("TRADES").asIconMenu("红包记录", R.drawable.ic_account_balance_wallet_deep_purple_500_24dp).asFirst());
        menus.add(new MenuSeed("BIND_ALI").asIconMenu("绑定支付宝", R.drawable.alipay).asLast());
         menus.add(new MenuSeed("SHARE").asIconMenu("邀请微信好友", R.drawable.wechat).asFirst());
        menus.add(new MenuSeed("AGENCY").asIconMenu("成为代理", R.drawable.ic_school_red_900_24dp).asLast());
        menus.add(new MenuSeed("logout").asTitleMenu("退出登录").asFirst().asLast());
    }

    public static MeFragment newInstance() {
        MeFragment fragment = new MeFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);

        // The fragment passes itself as the click callback, so each row tap reaches onClick(id,
        // seq).
        adapter = new MenuAdapter(menus, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new ThickDecoration(getContext(), menus));
        recyclerView.addItemDecoration(new InnerThinDecoration(getContext(), menus));
        recyclerView.setAdapter(adapter);
        theUser = GoChat.i.getCurrentUser();
        return view;
    }

    @Override
    public void onClick(String id, int seq) {
        if (id.equals("AVATAR")) {
            changeAvatar();
        } else if (id.equals("AGENCY")) {
        } else if (id.equals("logout")) {
            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title("正在退出")
                    .progress(true, 0).show();
            // The progress dialog is dismissed in doAfterTerminate, so it closes on both success
            // and failure.
            GoChat.i.api.logout(GoChat.i.getCurrentUser().token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate(() -> {
                        dialog.dismiss();
                    })
                    .subscribe(httpRes -> {
                                // A non-200 reply is only logged; the local logout below still
                                // runs.
                                if (httpRes.header.status != 200) {
                                    Timber.w("链接服务器失败");
                                }
                                Intent i1 = new Intent();
                                i1.setClass(getContext(), LongService.class);
                                getContext().stopService(i1);
                                GoChat.i.reset();
                            },
                            err -> {
                                Intent i1 = new Intent();
                                i1.setClass(getContext(), LongService.class);
                                getContext().stopService(i1);
                                GoChat.i.reset();
                            });
        } else if (id.equals("SHARE")) {

        } else if (id.equals("TRADES")) {
            Intent i = new Intent();
            i.setClass(getContext(), TradesActivity.class);
            startActivity(i);
        }
    }

    /**
     * Sends one user attribute change as uid/attr/value. onOk receives "ok" on success or the
     * server's comment on a non-200 reply, so a caller must compare the string to tell them apart.
     * Transport errors skip onOk and only show a toast.
     */
    private void updateToRemote(String attrName, Object attrValue, Consumer<String> onOk) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", theUser.uid);
        params.put("attr", attrName);
        params.put("value", attrValue);
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title("正在保存...")
                .progress(true, 0).show();
        GoChat.i.api.upConfig(GoChat.i.getCurrentUser().token, params)
                .subscribeOn(Schedulers.io())
                .map(httpres -> {
                    // On success the returned user is written to the local database and kept as
                    // theUser before "ok" is emitted.
                    if (httpres.header.status == 200) {
                        GoChat.i.getDb().userDao().update(httpres.body);
                        theUser = httpres.body;
                        return "ok";
                    } else {
                        // Shown from the main thread: this map runs on the io scheduler.
                        AndroidSchedulers.mainThread().scheduleDirect(() -> Toast.makeText(getContext(), String.format("保存失败:%s", httpres.header.comment), Toast.LENGTH_SHORT).show());
                        return httpres.header.comment;
                    }
                })
                .doAfterTerminate(() -> dialog.dismiss())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onOk, err -> Toast.makeText(getContext(), String.format("保存失败:%s", err.getMessage()), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 188 must match the code passed to forResult in changeAvatar; results with any other code
        // fall through to super unchanged.
        if (requestCode == 188) {
            // 图片选择结果回调
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                // media.getCutPath() 为裁剪后 path，需判断 media.isCut() 是否为 true
                if (selectList.size() == 1) {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("正在上传头像")
                            .content(String.format("请等待...", selectList.size()))
                            .progress(true, 0).show();
                    File img;
                    LocalMedia media = selectList.get(0);
                    // The selector is configured with enableCrop, so this code requires a cropped
                    // file and throws rather than upload an uncropped one.
                    if (media.isCut() == false)
                        throw new RuntimeException("图片都应该是剪裁过的，怎么能没剪裁呢？");
                    img = new File(media.getCutPath());
                    // These attributes describe the cropped file for ImageContent, which builds
                    // the avatar and the multipart body that upAvatar sends.
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.put("length", img.length());
                    attrs.put("fn", img.getName());
                    attrs.put("originPath", media.getCutPath());
                    ImageContent ic = new ImageContent(System.currentTimeMillis(), attrs);
                    ic.genAvatar(getContext());
                    GoChat.i.api.upAvatar(GoChat.i.getCurrentUser().token, ic.getMultiparts())
                            .subscribeOn(Schedulers.io())
                            .map(httpRes -> {
                                // Runs on the io scheduler. It stores the new user both as the
                                // current user and in the database, or it turns a non-200 reply
                                // into Api.RemoteException so the error toast shows its message.
                                if (httpRes.header.status == 200) {
                                    SignedInUser user = httpRes.body;
                                    GoChat.i.setCurrentUser(user, true);
                                    GoChat.i.getDb().userDao().update(httpRes.body);
                                    return user;
                                } else {
                                    throw new Api.RemoteException(httpRes.header.status, httpRes.header.comment);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .doAfterTerminate(() -> {
                                dialog.dismiss();
                            })
                            .subscribe(user -> {
                                // Row 0 is the identity row; setting its icon and notifying
                                // position 0 rebinds only that row with the new avatar.
                                menus.get(0).icon = user.icon;
                                adapter.notifyItemChanged(0);
                            }, err -> Toast.makeText(getContext(), String.format("上传头像失败:%s", err.getMessage()), Toast.LENGTH_SHORT).show());
                }
            }
        }
        // Called for every request code, after the avatar handling starts its asynchronous upload.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens the gallery with a camera option for one image, cropped to a 1:1 square of 128 by 128.
     * The result comes back to onActivityResult with code 188.
     */
    private void changeAvatar() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(true)// 是否显示拍照按钮
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                .previewImage(false)// 是否可预览图片
                .enableCrop(true)// 是否裁剪
                .withAspectRatio(1, 1)
                .cropWH(128, 128)// 裁剪宽高
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(188);//结果回调onActivityResult code
    }
}
