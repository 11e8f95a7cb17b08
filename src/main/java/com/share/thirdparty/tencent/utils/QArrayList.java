/*
 * Parameter list that drops any pair whose value QStrOperate.hasValue rejects and returns false,
 * so callers can add optional parameters unconditionally.
 */
package com.share.thirdparty.tencent.utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QArrayList extends ArrayList<NameValuePair>{
	private static final long serialVersionUID = 1L;

	@Override
    public boolean add(NameValuePair args) {
            if (QStrOperate.hasValue(args.getValue())) {
                    return super.add(args);
            }
            return false;
    }
}
