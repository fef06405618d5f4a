/*
 * Static entry points that forward each call to the matching static method on LiIAPmanager, so
 * callers can create, fetch or refresh the manager, load IAP data locally, set up the store and
 * reload inventory without using the manager directly.
 */
package renbedor.kit.IAP;

import renbedor.LiCore.LiErrorHandler;

public abstract class LiIAPmanagerInterface {
    public static void CreateInstance() {
        LiIAPmanager.CreateInstance();
    }

    public static LiIAPmanager GetInstance() {
        return LiIAPmanager.GetInstance();
    }

    public static void LoadIAPLocaly() {
        LiIAPmanager.LoadIAPLocaly();
    }

    public static void InitStore() {
        LiIAPmanager.GetIapManagerAndInitStore();
    }

    public static void RefreshInstance() {
        LiIAPmanager.RefreshInstance();
    }

    public static void GetCurrentUserInventory() throws LiErrorHandler {
        LiIAPmanager.GetCurrentUserInventory();
    }

    public static void ReloadVirtualGoodInventory() {
        LiIAPmanager.ReloadVirtualGoodInventory();
    }

    /**
     * Goes through InitStore, so a store refresh and a store setup run the same
     * GetIapManagerAndInitStore path; being protected, it is open only to this package and to
     * subclasses.
     */
    protected static void RefreshStore() throws LiErrorHandler {
        InitStore();
    }
}
