/*
 * Stand-in for the account (sign-in) service, which is not rebuilt here: it answers
 * getAccountStatus() with {"tel_no": ...} for the number it is given. A test hands it to the
 * service's bindService.
 */
package stubs;

import com.gionee.account.aidl.GNAccountInterface;

import org.json.JSONObject;

public class AccountStandIn extends GNAccountInterface.Stub {

    private final String telNo;

    public AccountStandIn(String telNo) {
        this.telNo = telNo;
    }

    @Override
    public String getAccountStatus() {
        return "{\"tel_no\": " + JSONObject.quote(telNo) + "}";
    }
}
