package com.ixsarix.uniphone.actionbar;

/**
 * An action button that shows only an image icon, no label. It takes the layout of its action bar
 * (linear or relative) from the master.
 */
public class ActionbarImageButton extends ActionbarIconButton {

    /**
     * @param master The action bar the button belongs to
     * @param id Id of the button (R.id.Action_*)
     * @param icon Drawable resource of the icon
     * @param cDesc String resource of the content description
     */
    public ActionbarImageButton(IActionbar master, int id, int icon, int cDesc) {
        super(master, master.isLinearActionbar(), id, icon, 0, cDesc);
    }
}
