package com.valdevel.appcore.shared.event;

/**
 * This event demands to close the buy license dialog.
 * 
 */
public class CloseBuyLicenseDialogEvent extends TaskEvent {

}
