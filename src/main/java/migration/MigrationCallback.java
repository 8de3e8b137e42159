/*
 * Callback a migrator uses when the content-permission activity is missing.
 */
package migration;

public interface MigrationCallback {
    void onPermissionActivityMissing();
}
