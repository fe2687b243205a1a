/*
 * Init params whose only setting is the core name cn.gram.
 */
package com.quavador.params;

public final class GramParams extends BaseParams {

	public GramParams() {
		super.setCoreName("cn.gram");
	}
}
