package com.selrabex.jimbo2023.app.ui.home

import androidx.appcompat.app.AppCompatActivity

/**
 * The home screen the splash screen goes on to.
 */
class MainActivity : AppCompatActivity()
