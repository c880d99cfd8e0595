/*
 * Puts the document kind into an intent as its Model ordinal, so reordering Model entries changes
 * which document opens.
 */
@file:JvmName("GJDocumentsActivityKt")

package com.fenraria.profile_feature.activities.documents

import android.content.Intent
import com.fenraria.profile_feature.activities.documents.GJDocumentsActivity.Model

fun Intent.withTypeOfDocument(typeOfDocument: Model): Intent {

    return putExtra(Model.kTypeOfDocument, typeOfDocument.ordinal)
}
