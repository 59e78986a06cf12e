package com.dalrira.news.common;

import com.dalrira.news.annotation.KeepSource;

/**
 * 返回执行的结果
 *
 * @param <T> 成功后返回的类型
 */
@KeepSource
public abstract class ResultCallback<T> {

    /**
     * 成功
     */
    public static int CODE_SUCCESS = 0;

    /**
     * 失败
     */
    public static int CODE_FAILURE = -2;

    /**
     * 取消
     */
    public static int CODE_CANCEL = -1;

    public void onSuccess(T result) {
    }

    /**
     * By default the code is ignored and only the result goes to onSuccess; override this to
     * handle CODE_FAILURE or CODE_CANCEL.
     */
    public void onResult(int code, T result) {
        onSuccess(result);
    }

    /**
     * 出错
     *
     * @param errorCode 错误码
     * @param err       错误信息
     */
    public abstract void onError(int errorCode, String err);

}
