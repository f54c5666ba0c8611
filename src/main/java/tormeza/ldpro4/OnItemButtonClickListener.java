/*
 * A no-argument callback; MainActivity passes one that restarts the proxy checker.
 */
package tormeza.ldpro4;

public interface OnItemButtonClickListener {
    void onButtonClick();
}
