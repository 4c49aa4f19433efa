/*
 * Sealed overlay base that adds a replaceable stroke to the fixed shape.
 */
package com.zoho.quartz.editor.model

sealed class ShapeOverlay(
    override val shape: Shape,
    open var stroke: Stroke
) : Overlay(shape)
