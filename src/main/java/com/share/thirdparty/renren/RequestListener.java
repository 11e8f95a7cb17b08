package com.share.thirdparty.renren;

import com.share.thirdparty.renren.exception.RenrenError;

/**
 * 请求监听类
 */
public interface RequestListener {
    
    /**
     * 该请求成功结束时的回调函数
     * 
     * @param response
     *            请求返回的结果
     */
    void onComplete(String response);

    /**
     * 人人返回错误时的回调函数
     * 
     * @param renrenError
     *            返回的人人错误对象
     */
    void onRenrenError(RenrenError renrenError);

    /**
     * 该请求发生Fault(Exception)时的回调函数
     * 
     * @param fault
     *            发生Fault(Exception)对象
     */
    void onFault(Throwable fault);
}
