package com.selrabex.jimbo2023.app.ui.servers

import androidx.appcompat.app.AppCompatActivity

/**
 * The server list, opened from ConnectingActivity after a failed connection test.
 */
class ServerActivity : AppCompatActivity()
