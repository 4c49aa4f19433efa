/*
 * Open AppCompatActivity subclass with no members of its own, used as the parent of
 * QuartzActivity.
 */
package com.zoho.quartz.ui

import androidx.appcompat.app.AppCompatActivity

open class QuartzBaseActivity : AppCompatActivity()
