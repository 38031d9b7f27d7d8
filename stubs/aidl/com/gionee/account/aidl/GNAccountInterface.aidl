// Stand-in: the account (sign-in) app's binder interface, which that app ships and this
// project only calls. Only the one method the service uses; its answer is JSON text whose
// "tel_no" member is the account number.
package com.gionee.account.aidl;

interface GNAccountInterface {
    String getAccountStatus();
}
