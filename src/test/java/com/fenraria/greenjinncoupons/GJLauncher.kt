package com.fenraria.greenjinncoupons

import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.greenjinncoupons.activities.main.layouts.GJShopsHorizontalLayout
import com.fenraria.greenjinncoupons.activities.main.layouts.GJShopsVerticalLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric hosts the app. Starts the backend stand-in and the app as AppHost does,
 * waits for the home screen's coupons, prints what the screen shows and writes target/home.png.
 * Left out of `mvn test`; run with `mvn -B test -Dtest=GJLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GJLauncher {
    @Test fun start() {
        val main = AppHost.launchHome()
        val grid = main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid)
        // waitFor serves as a timed pause: the condition turns true only after 2000 ms, and until
        // then each pass idles the main looper for 50 ms so posted image work can finish.
        val imagesLoaded = System.currentTimeMillis() + 2000
        AppHost.waitFor("the images") { System.currentTimeMillis() > imagesLoaded }

        println("Backend stand-in: ${AppHost.backend.url}")
        val shopBar = main.findViewById<GJShopsHorizontalLayout>(R.id.gj_layout_shops_horizontal)
        // For a bar of Tesco, selected, and Waitrose, the line begins "Shops:   [Tesco] |
        // Waitrose", followed by the vertical list's shops.
        println("Shops:   " + shopBar.adapter.shops.joinToString(" | ") { if (it.id == shopBar.selectedShop?.id) "[${it.name}]" else it.name } +
            " | More shops: " + main.findViewById<GJShopsVerticalLayout>(R.id.gj_layout_shops_vertical).shops.joinToString { it.name })
        println("Total:   " + AppHost.texts(main.findViewById(R.id.text_view_selected_shop_coupons_total_value)).joinToString())
        println("Banners: " + AppHost.texts(main.findViewById(R.id.gj_layout_banners_container)).joinToString(" | "))
        println("Coupons: " + grid.coupons!!.joinToString(" | ") { "${it.name}: ${it.discountValue.displayableString} (${it.discountDescription})" })
        println("Screen:  " + AppHost.texts(main.window.decorView).joinToString(" | "))

        val view = main.window.decorView
        // The bitmap takes the decor view's laid-out size; native graphics mode is what makes
        // draw() fill it with real pixels.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The relative path resolves against the working directory, so a target folder must exist
        // there; PNG is lossless, so the quality argument of 100 has no effect.
        File("target/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }
}
