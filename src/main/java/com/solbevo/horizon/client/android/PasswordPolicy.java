/*
 * Checks and requests the device's screen-lock requirements through DevicePolicyManager, using the
 * nested receiver as the device-admin component. On Chrome OS the constructor leaves both fields
 * unset, and the three checks return true before touching them. Elsewhere the policy holds only
 * when this admin is active and the current lock is judged sufficient.
 */
package com.solbevo.horizon.client.android;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.solbevo.horizon.client.android.util.Utility;

/**
 * Helper class to enforce and check some device security policies:
 * - Password
 * - Device Admin
 */
public class PasswordPolicy {

    /**
     * Has no body; it exists so a ComponentName can name this class as the device-admin receiver.
     */
    public static class PolicyAdmin extends DeviceAdminReceiver {
    }

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public PasswordPolicy(Context context) {
        if (Utility.isChromeOs()) {
            return;
        }
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, PolicyAdmin.class);
    }

    /**
     * Require a password through the device admin
     */
    public void enforceComplexPassword() {
        // Any lock at all meets PASSWORD_QUALITY_SOMETHING. The call relies on the admin component
        // already being active.
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    public boolean isPasswordSufficient() {
        // From API 29 on, any reported complexity other than NONE counts. Below API 29 it defers
        // to isActivePasswordSufficient, which measures the lock against the quality set by
        // enforceComplexPassword.
        return Utility.isChromeOs() || (Utility.isApi29OrAbove() && devicePolicyManager.getPasswordComplexity() != DevicePolicyManager.PASSWORD_COMPLEXITY_NONE) || (!Utility.isApi29OrAbove() && devicePolicyManager.isActivePasswordSufficient());
    }

    public boolean isAdminActive() {
        return Utility.isChromeOs() || devicePolicyManager.isAdminActive(adminComponent);
    }

    public boolean isPolicySatisfied() {
        // The admin check runs first, so the password check is skipped when the admin is inactive.
        return isAdminActive() && isPasswordSufficient();
    }
}
