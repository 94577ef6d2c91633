/*
 * Registers a WrsUrlProvider under the server-URL function key so later lookups of that key find
 * it, and always reports success.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.ext.wtp.WrsUrlProvider;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;

public class RegisterWtpAction extends Action {
    @Override
    public boolean execute() {
        AppContextProvider.register(WtpSettingKeys.serverUrlFunctionKey, new WrsUrlProvider());

        return true;
    }
}
