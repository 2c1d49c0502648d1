/*
 * Holds an animation's display name paired with its animation file reference.
 */
package host.stjin.cometin_ambientdisplay.ui.designer.animation.model

data class AnimationModel(var animationName: String, var animationFile: String)
