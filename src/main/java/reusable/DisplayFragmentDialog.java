package reusable;

import base.BaseDialogFragment;

/**
 * Dialog that hosts a screen's fragment as its child. The child fragments reach the dialog's
 * toolbar (the public toolbar field) and toggleToolbarDivider through their parent fragment;
 * both come from BaseDialogFragment.
 */
public class DisplayFragmentDialog extends BaseDialogFragment
{
}
