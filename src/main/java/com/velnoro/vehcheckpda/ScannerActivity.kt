package com.velnoro.vehcheckpda

import android.os.Bundle
import android.view.KeyEvent
import com.velnoro.vehcheckpda.base.BaseActivity
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class ScannerActivity : BaseActivity(), DecoratedBarcodeView.TorchListener {
    override fun onTorchOn() {
        // The torch needs no further action here.
    }

    override fun onTorchOff() {
        // The torch needs no further action here.
    }

    /**
     * Created in onCreate; the lifecycle overrides use !! and rely on onCreate having run first.
     */
    private var captureManager: CaptureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        val barcodeScannerView = findViewById<DecoratedBarcodeView>(R.id.scanner)
        barcodeScannerView.setTorchListener(this)

        captureManager = CaptureManager(this, barcodeScannerView)
        captureManager!!.initializeFromIntent(intent, savedInstanceState)
        captureManager!!.decode()
    }

    override fun onPause() {
        super.onPause()
        captureManager!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        captureManager!!.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager!!.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager!!.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The barcode view gets each key first, and the default handling runs only when the view
        // does not consume it.
        return findViewById<DecoratedBarcodeView>(R.id.scanner).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
