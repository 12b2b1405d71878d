package com.garretia.app

/**
 * 输入 RMS 到达时更新频谱图。
 */
fun MainActivity.updateSpectrumRms(rms: Double) {
    // Called once per RMS sample; no scaling or clamping happens here.
    spectrumView.setRms(rms)
}
