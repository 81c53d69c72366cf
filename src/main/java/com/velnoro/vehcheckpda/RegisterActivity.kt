package com.velnoro.vehcheckpda

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.base.CommonActivity
import com.velnoro.vehcheckpda.util.Constants
import com.velnoro.vehcheckpda.util.PrefUtil
import com.velnoro.vehcheckpda.util.SystemUtil
import com.google.zxing.integration.android.IntentIntegrator
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import org.jetbrains.anko.toast

class RegisterActivity : CommonActivity() {

    /**
     * Null until initGui runs; the file read and the scan handler both depend on it.
     */
    private var registerFileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        init()
    }

    private fun init() {
        SystemUtil.initDir()

        initGui()
        initButton()
    }

    @SuppressLint("SetTextI18n")
    private fun initGui() {
        //设置actionBar
        supportActionBar!!.title = "设备注册"
        val deviceId = SystemUtil.deviceId
        registerFileName = if (MyApplication.isCyzd) {
            deviceId + "CYZD"
        } else {
            deviceId + "XHKZ"
        }

        val phoneIDTv = this.findViewById<TextView>(R.id.phoneId)
        phoneIDTv.text = registerFileName

        // The suffix is appended after the TextView is filled, so ID "123" in CYZD mode shows
        // "123CYZD" but names the file "123CYZD.txt".
        registerFileName += ".txt"
    }

    private fun getRegisterNum(): String {
        var result = ""
        val path = Constants.textDir + "/" + registerFileName
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(path)
            // Reads the whole file in one call sized by available(); any IOException, including a
            // missing file, leaves the result empty, which triggers the failure toast.
            val bytes = ByteArray(fis.available())
            fis.read(bytes)
            result = String(bytes, Charset.forName("UTF-8"))
        } catch (e: IOException) {
            e.printStackTrace()
            result = ""
        } finally {
            fis?.close()
        }

        if ("" == result) {
            toast("获取注册码失败!")
        } else {
            toast("获取注册码成功!")
        }
        return result
    }

    private fun initButton() {
        ///扫描
        findViewById<Button>(R.id.qrcode_scanner).setOnClickListener {
            val integrator = IntentIntegrator(this)
            integrator.setOrientationLocked(true)
                    .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setPrompt("请扫描二维码获取注册信息")
                    .setCameraId(0)
                    .setCaptureActivity(ScannerActivity::class.java)
                    .initiateScan();
        }

        //获取注册码
        findViewById<Button>(R.id.getRegisterNumBtn).setOnClickListener {
            val registerNumTv = this.findViewById<TextView>(R.id.registerNumber)
            registerNumTv.text = getRegisterNum()
        }

        //注册
        findViewById<Button>(R.id.registerBtn).setOnClickListener {
            // The code is saved before validation, so a rejected code still stays in preferences.
            PrefUtil.putString("registerNum", this.findViewById<TextView>(R.id.registerNumber).text.toString())
            val isResgier = SystemUtil.isRegister
            if (isResgier) {
                toast("PDA注册成功!")

                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                toast("注册失败,请核对注册码是否有误!")
            }
        }
    }

    /*
    处理二维码扫描结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null parse means the result is not from the scanner and goes to the superclass; null
        // contents means the user cancelled.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                toast("扫描已取消")
            } else {
                toast("注册信息获取成功,请点击注册按钮进行注册!")

                this.findViewById<TextView>(R.id.registerNumber).text = result.contents

                SystemUtil.generateRegisterFile(registerFileName!!, result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
