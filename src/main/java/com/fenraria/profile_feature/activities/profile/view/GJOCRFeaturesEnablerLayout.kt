/*
 * Shows a switch that mirrors a shared boolean setting for OCR features. Toggling the switch posts
 * the new state to the settings live data. reloadData sets the switch from that live data's
 * current value.
 */
package com.fenraria.profile_feature.activities.profile.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import com.fenraria.common.components.GJLayout
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.profile_feature.R

class GJOCRFeaturesEnablerLayout : GJLayout {
    constructor(context: Context) : super(context) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private lateinit var toggleButton: SwitchCompat

    private fun createView() {
        inflate(context, R.layout.gj_ocr_features_enabler_layout, this)

        toggleButton = findViewById<SwitchCompat>(R.id.toggle_button)
            .apply{
                // postValue delivers the new state later on the main thread, so reading value
                // right after a toggle may still give the old state. If the live data is null, the
                // toggle is not stored.
                setOnCheckedChangeListener { _, isChecked ->
                    GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.postValue(isChecked)
                }
            }

    }

    override fun reloadData() {
        super.reloadData()
        // A null live data or an unset value shows the switch as off. A change here also fires the
        // listener above, which posts the value back.
        toggleButton.isChecked = GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.value ?: false
    }

}
