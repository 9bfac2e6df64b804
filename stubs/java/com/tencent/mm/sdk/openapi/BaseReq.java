// Stand-in for the WeChat SDK (the WeChat app is a host program): a request between WeChat and the app.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
	static final String KEY_TYPE = "_wxapi_command_type";
	static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

	public String transaction;

	public abstract int getType();

	/** Puts the request into the extras WeChat sends with it. */
	public void toBundle(Bundle bundle) {
		bundle.putInt(KEY_TYPE, getType());
		bundle.putString(KEY_TRANSACTION, transaction);
	}

	void fromBundle(Bundle bundle) {
		transaction = bundle.getString(KEY_TRANSACTION);
	}
}
