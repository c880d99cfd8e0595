/*
 * A login screen that fills in the base login activity's two legal-document hooks. Each hook opens
 * GJDocumentsActivity with a different document type set on the intent.
 */
package com.fenraria.profile_feature.activities

import android.content.Intent

import com.fenraria.common.activities.startOn
import com.fenraria.profile_feature.activities.documents.GJDocumentsActivity
import com.fenraria.profile_feature.activities.documents.withTypeOfDocument
import com.fenraria.profile_feature.activities.login.GJBaseLoginActivity

open class GJLoginActivity : GJBaseLoginActivity() {
    /**
     * Only the document type in the intent tells the two hooks apart. The target activity is the
     * same for both.
     */
    override fun showPrivacyPolicyOnDocumentActivity() {
        Intent(this, GJDocumentsActivity::class.java)
            .withTypeOfDocument(GJDocumentsActivity.Model.PrivacyPolicy)
            .startOn(this)
    }

    override fun showTermsOnDocumentActivity() {
        Intent(this, GJDocumentsActivity::class.java)
            .withTypeOfDocument(GJDocumentsActivity.Model.TermsOfService)
            .startOn(this)
    }
}
