// Stands in for firebase-ml-vision's FirebaseVisionBarcode (not served here): a decoded barcode's value. The
// decoding itself is the app's QrCodeAnalyzer's, through the served ZXing core.
package com.google.firebase.ml.vision.barcode

class FirebaseVisionBarcode(val rawValue: String?)
