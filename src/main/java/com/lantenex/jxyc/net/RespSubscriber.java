/*
 * Turns a raw response body into a Resp<T> with Gson, where T is read from the concrete subclass's
 * generic superclass, and routes the result. Code 0 goes to onSuccess, codes 700, 3 and 701 open
 * one login-expired dialog, and all other codes and failures go to onError(int, String), which
 * toasts through the helper unless showToast() is overridden. Subclasses must be declared with a
 * concrete type argument, such as an anonymous new RespSubscriber<User>(helper){...}, or the
 * constructor throws.
 */
package com.lantenex.jxyc.net;

import android.os.Bundle;

import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.fragment.BaseFragment;
import cn.kt.baselib.net.RequestHelper;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.lantenex.jxyc.application.CApplication;
import com.lantenex.jxyc.dialogs.LoginOverdueDialog;
import com.lantenex.jxyc.models.Resp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public abstract class RespSubscriber<T> extends HttpSubscriber<ResponseBody> {

    private Gson mGson = new Gson();
    private Type mType;

    public RespSubscriber(RequestHelper helper) {
        super(helper);
        // getClass() is the runtime subclass, so for an anonymous RespSubscriber<List<Item>> this
        // yields List<Item>.
        mType = getSuperclassTypeParameter(getClass());
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        t.printStackTrace();
        // Code -1 and the generic message remain for any throwable not matched below.
        int code = -1;
        String msg = "请求出错！";
        if (t instanceof JsonSyntaxException) {
            msg = "数据解析出错！";
        } else if (t instanceof ConnectException || t instanceof SocketTimeoutException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (t instanceof HttpException) {
            msg = "服务器异常，请稍后重试！";
        } else if (t instanceof ApiException) {
            // Only ApiException carries a server code and message through to onError(int, String).
            ApiException e = (ApiException) t;
            code = e.getCode();
            msg = e.getMsg();
        }
        onError(code, msg);
    }

    @Override
    public void onNext(ResponseBody t) {
        // The helper is told the request finished before parsing starts.
        super.onNext(t);
        if (t == null) {
            onError(new ApiException(-1, "请求出错！"));
        } else {
            try {
                // Builds the full type Resp<mType>, for example Resp<User>, so Gson fills data
                // with the real type rather than generic maps.
                TypeToken<?> typeToken = TypeToken.getParameterized(new TypeToken<Resp>() {
                }.getType(), mType);
                Resp<T> resp = mGson.fromJson(t.charStream(), typeToken.getType());
                if (resp == null) {
                    onError(new ApiException(-1, "请求出错！"));
                } else if (resp.getCode() == 0) {
                    onSuccess(resp.getData(), resp.getMsg());
                } else if(resp.getCode() == 700 || resp.getCode() == 3 || resp.getCode() == 701) {
                    if(!CApplication.Companion.isShowShouldLogin()) {//防止弹窗多次
                        // The application-wide flag is set before the dialog is shown, so later
                        // responses with these codes skip it while the flag stays true.
                        CApplication.Companion.setShowShouldLogin(true);
                        LoginOverdueDialog dialog = new LoginOverdueDialog();
                        // Only code 701 passes the server message to the dialog under the key
                        // "msg".
                        if(resp.getCode() == 701) {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", resp.getMsg());
                            dialog.setArguments(bundle);
                        }
                        // A fragment manager is taken from the helper only when it is an activity
                        // or a fragment; otherwise no dialog appears, but the flag is still set.
                        if (check()) {
                            if (reference.get() instanceof BaseActivity) {
                                dialog.show(((BaseActivity) reference.get()).getSupportFragmentManager(), "lod");
                            } else if (reference.get() instanceof BaseFragment) {
                                dialog.show(((BaseFragment) reference.get()).getChildFragmentManager(), "lod");
                            }
                        }
                    }
                } else {
                    onError(resp.getCode(), resp.getMsg());
                }
            } catch (JsonSyntaxException e) {
                // Re-enters onError(Throwable). A JsonSyntaxException gets the parsing message,
                // and a JsonIOException falls through to the generic one.
                onError(e);
            } catch (JsonIOException e) {
                onError(e);
            } finally {
                // Closes the body on every path, releasing its stream.
                t.close();
            }
        }
    }

    /**
     * The code is ignored here; subclasses can override this to react to specific codes.
     */
    public void onError(int code, String msg) {
        if (showToast() && reference != null && reference.get() != null) {
            reference.get().errorToast(msg);
        }
    }

    /**
     * 获取泛型类型参数
     *
     * @param subclass 子类Class对象
     * @return 类型参数的类型
     */
    private static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass declared without type arguments has a plain Class as its superclass, so there
        // is nothing to read.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        } else {
            ParameterizedType parameterized = (ParameterizedType) superclass;
            // Canonicalizing converts the reflected type into Gson's own type implementation for
            // use with TypeToken.
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }
    }

    /**
     * Override to return false to suppress the error toast.
     */
    protected boolean showToast() {
        return true;
    }

    public abstract void onSuccess(T data, String msg);

}
