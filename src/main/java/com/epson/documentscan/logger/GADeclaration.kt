/*
 * Defines the fixed strings that the analytics event classes send: event names, screen and button
 * identifiers, and the parameter keys for each event type. Each enum constant overrides
 * prefecure() to return its own text. GAEventScan, GAEventShare and GAEventTap call prefecure() to
 * build the event name, the Bundle keys and, for taps, the Bundle values. The companion object
 * also holds two preference key strings.
 */
package com.epson.documentscan.logger

class GADeclaration {
    companion object {
        // Preference
        const val PREF_ANALYTICS = "PREF_ANALYTICS"
        /**
         * Preference key whose stored text differs from the constant's name, so search by value
         * when tracing where it is read.
         */
        const val PREF_HOME_FIRST  = "HOME_FIRST_V130"
     }

    //----------------------------------
    // Event
    //----------------------------------

    // EventName
    enum class DocScanGaEventName {
        Scan {
            override fun prefecure(): String {
                return "scan"
            }
        },
        Tap {
            override fun prefecure(): String {
                return "tap"
            }
        },
        Share {
            override fun prefecure(): String {
                return "share"
            }
        },
        ScreenName {
            override fun prefecure(): String {
                return "screen_name"
            }
        };
        /**
         * Every constant must override this method. The returned text is what reaches the
         * analytics backend, so editing a string renames the logged event, while renaming only the
         * constant changes nothing that is sent.
         */
        abstract fun prefecure(): String
    }

    // Screen ID
    enum class DocScanScreenID {
        Home  {
            override fun prefecure(): String {
                return "Home"
            }
        },
        Home_First {
            override fun prefecure(): String {
                return "Home_First"
            }
        },
        ConnectSetting {
            override fun prefecure(): String {
                return "ConnectSetting"
            }
        },
        SelectingApp {
            override fun prefecure(): String {
                return "SelectingApp"
            }
        };
        abstract fun prefecure(): String
    }

    // ButtonID
    enum class DocScanButtunID {
        Search {
            override fun prefecure(): String {
                return "Search"
            }
        },
        ManualConnect {
            override fun prefecure(): String {
                return "ManualConnect"
            }
        },
        iPrint {
            override fun prefecure(): String {
                return "iPrint"
            }
        },
        MFP {
            override fun prefecure(): String {
                return "MFP"
            }
        },
        MFP_SmartPanel {
            override fun prefecure(): String {
                return "MFP_SmartPanel"
            }
        },
        MFP_iPrint {
            override fun prefecure(): String {
                return "MFP_iPrint"
            }
        },
        SupportList_SmartPanel {
            override fun prefecure(): String {
                return "SupportList_SmartPanel"
            }
        },
        SupportList_iPrint {
            override fun prefecure(): String {
                return "SupportList_iPrint"
            }
        },
        Use_OtherScanner {
            override fun prefecure(): String {
                return "Use_OtherScanner"
            }
        },
        Use_MFP {
            override fun prefecure(): String {
                return "Use_MFP"
            }
        },
        Cancel {
            override fun prefecure(): String {
                return "Cancel"
            }
        };
        abstract fun prefecure(): String
    }

    //----------------------------------
    // Dimension
    //----------------------------------
    // tap
    enum class DocScanGaTapDimension {
        buttonID  {
            override fun prefecure(): String {
                return "tap_button"
            }
        },
        screenID  {
            override fun prefecure(): String {
                return "tap_screen"
            }
        };
        abstract fun prefecure(): String
    }

    // screen name
    enum class DocScanGaScreenNameDimension {
        screenID  {
            override fun prefecure(): String {
                return "screen_id"
            }
        };
        abstract fun prefecure(): String
    }

    // share
    enum class DocScanGaShareDimension {
        pages  {
            override fun prefecure(): String {
                return "share_pages"
            }
        },
        scanFileFormat  {
            override fun prefecure(): String {
                return "share_scanFileFormat"
            }
        };
        abstract fun prefecure(): String
    }

    // scan
    enum class DocScanGaScanDimension {
        modelName  {
            override fun prefecure(): String {
                return "modelName"
            }
        },
        pages  {
            override fun prefecure(): String {
                return "pages"
            }
        },
        scanSize  {
            override fun prefecure(): String {
                return "scanSize"
            }
        },
        scanResolution  {
            override fun prefecure(): String {
                return "scanResolution"
            }
        },
        scanFileFormat  {
            override fun prefecure(): String {
                return "scanFileFormat"
            }
        },
        scanSurfaceType  {
            override fun prefecure(): String {
                return "scanSurfaceType"
            }
        };
        abstract fun prefecure(): String
    }

}
