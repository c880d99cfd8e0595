/*
 * Declares a two-method listener for the start and end of profile editing.
 */
package com.fenraria.profile_feature.activities.profile;

public interface ProfileEditListener {
	void onStartEdit();

	void onStopEdit();
}
