/*
 * Deletes the activity's temporary image file, if one exists, and clears the reference so that
 * repeat calls do nothing.
 */
package com.fenraria.profile_feature.activities.profile

class ImageTempFileCleaner(
    private val profileActivity: GJProfileActivity
) : () -> Unit {

    override fun invoke() {

        clearImageTempFile()
    }

    private fun clearImageTempFile() {
        profileActivity.imageTempFile?.delete()
        profileActivity.imageTempFile = null
    }
}
