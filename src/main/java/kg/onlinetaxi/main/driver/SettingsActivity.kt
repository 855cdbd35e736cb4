package kg.onlinetaxi.main.driver

import kg.onlinetaxi.includes.model.MyAppCompatActivity

/** Its content lies outside this part of the app. */
class SettingsActivity : MyAppCompatActivity()
