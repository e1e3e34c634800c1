/*
 * DialogFragment base that acts as a request host. Disposables registered through onBindHelper are
 * cleared in onDestroy. A lazily created loading dialog is hidden when a request finishes or the
 * view is destroyed. Error messages are toasted while a context is attached. destroyView is false
 * only between onViewCreated and onDestroyView, and results reach callers through the optional
 * listener as a position plus a value of type T.
 */
package cn.kt.baselib.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import cn.kt.baselib.net.RequestHelper;
import cn.kt.baselib.view.LoadingDialog;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 对话框碎片：结果通过 dialogListener 回传，类型为 T。
 */
public class BaseDialogFragment<T> extends DialogFragment implements RequestHelper {

    public interface OnDialogListener<T> {
        void onClick(int position, T data);
    }

    private OnDialogListener<T> dialogListener;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private LoadingDialog loadingDialog;
    /**
     * Starts true, so isDestroyView also reports true before any view has been created.
     */
    private boolean destroyView = true;

    public OnDialogListener<T> getDialogListener() {
        return dialogListener;
    }

    public void setDialogListener(OnDialogListener<T> dialogListener) {
        this.dialogListener = dialogListener;
    }

    /** 视图已销毁（或尚未创建） */
    public boolean isDestroyView() {
        return destroyView;
    }

    /** support 28 的 Fragment 没有 requireView */
    @NonNull
    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this
                    + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }

    /** 显示加载框，请求结束时收起 */
    public void showPD() {
        showPD(true);
    }

    public void showPD(boolean cancel) {
        Context context = getContext();
        // A detached fragment has no context, so no dialog is created or shown.
        if (context == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        loadingDialog.show(null, cancel);
    }

    private void dismissPD() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        destroyView = false;
    }

    @Override
    public void onDestroyView() {
        destroyView = true;
        // Hidden together with the view but kept for reuse until onDestroy drops the reference.
        dismissPD();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Disposes every registered request so that none of their callbacks runs after the
        // fragment is gone.
        disposables.clear();
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public void onBindHelper(@NonNull Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onRequestFinish() {
        dismissPD();
    }

    @Override
    public void errorToast(@Nullable String msg) {
        Context context = getContext();
        // Null or empty messages are ignored, and so are calls made after the fragment is
        // detached.
        if (msg != null && !msg.isEmpty() && context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
