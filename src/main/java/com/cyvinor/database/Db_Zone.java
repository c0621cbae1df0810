/*
 * Publishes a snapshot of one VsslModule's state to the database at
 * products/<serial>/zones/<portNumber>. recordZone copies the module's fields into a new Db_Zone
 * and converts several codes through VsslModule helper methods. It adds the app version, a utc
 * report time and the global Control4 and URC visibility flags, then writes the whole object with
 * setValue. Because the key includes the port number, the zones of one product sit side by side
 * under the same serial, and each report replaces the previous one for its port. hashTableToString
 * flattens tables into the text stored in eq.
 */
package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.util.Hashtable;
import java.util.concurrent.RejectedExecutionException;

/**
 * Each public field becomes a child of the zone node under the same name, for example
 * quality_assurance_test_date, and the empty constructor lets Firebase build the class when
 * reading.
 */
public class Db_Zone {

    public String         appVersion;
    public String         ipAddressString;
    public String         productName;
    public String         name;
    public boolean        haveReceivedStatusResponse;
    public int            libreSource;
    public String         deviceName;
    public int            realMap;
    public String         vsslSerial;
    public String         eq;      // EQ bands as "name=value" pairs
    public boolean        isEqEnabled;
    public boolean        isMono;
    public String         versionString;
    public String         deviceType;
    public String         firmwareVersion;
    public String         bootloaderVersion;      // Bootloader version
    public int            portNumber;             // Port number to connect to this device on its ipAddressString

    // States read from device, put into our canonical format
    public int            standbyVolume;          // Volume to use when we are in standby mode
    public int            leftOffsetVolume;       // Left offset of the master volume
    public int            rightOffsetVolume;      // Right offset of the master volume
    public int            masterVolume;           // The main volume for the device.
    public int            defaultOnVolume;
    public boolean        isMute;
    public int            playState;

    // Survey parameters
    public boolean        isInParty;              // is the device part of a party?
    public boolean        isPartyZone;            // Is the device the Party Zone? (Does the party reside on this device?)
    public int            numberOfModulesThatNeedGoogleHomeSetup;

    // Platform parameters
    public boolean        isStreamingEnabled;     // Is the streamer up and running on this device?
    public boolean        isDeviceRegisteredWithVssl;  // The module has been registered with Vssl.
    public String         analogInputName;
    public boolean        isEcoEnabled;

    // Analog input state bits
    public int            analogInputSource;
    public int            netState;
    public boolean        isAnalogPlaying;
    public int            sourcePriority;

    // Extracted values
    public String         bus1OutSource;
    public String         bus2OutSource;
    public String         bus1InName;
    public String         bus2InName;
    public int            powerState;             // Current power state

    public String         quality_assurance_test_date;

    /**
     * Set from Utilities.getUtc on each recordZone call.
     */
    public long           utcReportTime;
    public boolean        isControl4Visible;
    public boolean        isUrcVisible;

    public Db_Zone() { }


     public static void recordZone( VsslModule module )
     {
         // Without a serial there is no products/<serial> path to write to, so a null or empty
         // serial is skipped before any work is done.
         if(module.vsslSerial == null || module.vsslSerial.length() == 0) {
             return; //no updating without a serial number.
         }

         try {
             Db_Zone zone = new Db_Zone();
             zone.utcReportTime = Utilities.getUtc();
             VsslGlobalState global = VsslGlobalState.getInstance();
             // Prefixed with "Android " to mark the reporting platform.
             zone.appVersion = "Android " + global.appVersion;
             zone.name = module.name;
             zone.ipAddressString = module.ipAddressString;
             zone.haveReceivedStatusResponse = module.haveReceivedStatusResponse;

             zone.libreSource = module.getLibreSource( module.source );
             zone.deviceName = module.deviceName;
             zone.realMap = VsslModule.getRealMap( module.realMap );
             zone.vsslSerial = module.vsslSerial;
             zone.productName = module.productName;

             // The EQ table is stored as one string of comma-separated name=value pairs rather
             // than as a nested map.
             zone.eq = hashTableToString( module.eq );

             zone.isMono = module.isMono;
             zone.versionString = module.versionString;
             zone.isEqEnabled = module.isEqEnabled;
             zone. deviceType = module.getVsslDeviceTypeString( module.deviceType );

             zone.bus1OutSource = VsslModule.getRealMapName( module.bus1OutSource, global.applicationContext );
             zone.bus2OutSource = VsslModule.getRealMapName( module.bus2OutSource, global.applicationContext );

             zone. firmwareVersion = module.firmwareVersion;
             zone. portNumber = module.portNumber;

             // States read from device, put into our canonical format
             zone. standbyVolume = module.standbyVolume;
             zone. leftOffsetVolume = module.leftOffsetVolume;
             zone. rightOffsetVolume = module.rightOffsetVolume;
             zone. masterVolume = module.masterVolume;
             zone. defaultOnVolume = module.defaultOnVolume;
             zone. isMute = module.isMute;
             zone. playState = module.getDevicePlayState( module.playState );

             // Survey parameters
             zone. isInParty = module.isInParty;
             zone. isPartyZone = module.isPartyZone;
             zone. bus1InName = module.bus1InName;
             zone. bus2InName = module.bus2InName;
             zone. numberOfModulesThatNeedGoogleHomeSetup = module.numberOfModulesThatNeedGoogleHomeSetup;

             // Platform parameters
             zone. isStreamingEnabled = module.isStreamingEnabled;
             zone. isDeviceRegisteredWithVssl = module.isDeviceRegisteredWithVssl;
             zone. analogInputName = module.analogInputName;
             zone. isEcoEnabled = module.isEcoEnabled;

             zone. analogInputSource = VsslModule.getRealMap( module.analogInputSource );

             zone. netState = module.netState;
             zone. isAnalogPlaying = module.isAnalogPlaying;
             zone. sourcePriority = VsslModule.getSourcePriority( module.sourcePriority );

             // Extracted values
             zone. powerState = VsslModule.getPowerState( module.powerState );
             // Written blank on every report, and since setValue replaces the whole node, any
             // earlier value here is cleared.
             zone. quality_assurance_test_date = "";

             zone.bootloaderVersion = module.bootloaderVersion;

             // These two flags come from the app's global state, not from the module, so every
             // zone reported by this app carries the same values.
             zone.isControl4Visible =  global.isControl4Visible;
             zone.isUrcVisible = global.isUrcVisible;

             // The write is asynchronous, so recordZone returns before the database confirms it.
             FirebaseDatabase.getInstance().getReference( "products" )
                             .child( "/" + module.vsslSerial )
                             .child( "/zones" )
                             .child( "/" + module.portNumber ).setValue( zone );
         }
         catch ( RejectedExecutionException e )
         {
             // The write could not be scheduled; skip this report.
             Log.e( "Db_zone", "Could not record zone status" );
         }
     }

    /**
     * Builds "name=value" pairs joined by ", ", taking each name from module.getDeviceInfoCommand.
     * The table must be non-null, and an empty table gives an empty string.
     */
    public static String hashTableToString( VsslModule module, Hashtable<VsslModule.DeviceInfoCommand, String> table  )
    {
        StringBuilder builder = new StringBuilder(  );

        // The order follows the Hashtable's key iteration, which is not insertion order.
        for( VsslModule.DeviceInfoCommand key : table.keySet() )
        {
             if(builder.length() == 0) {
                 builder.append( module.getDeviceInfoCommand(key) + "=" + table.get( key )  );
             } else {
                 builder.append( ", " + module.getDeviceInfoCommand(key) + "=" + table.get( key )  );
             }
        }

        return builder.toString();
    }

    /**
     * Joins String-to-Integer entries the same way: a table holding bass 3 and treble -2 gives
     * "bass=3, treble=-2" or the two pairs swapped, depending on key iteration order. An empty
     * table gives an empty string.
     */
    public static String hashTableToString( Hashtable<String, Integer> table  )
    {
        StringBuilder builder = new StringBuilder(  );

        for( String key : table.keySet() )
        {
            // The first pair is written without a leading separator. Both branches print the value
            // the same way, since a Hashtable cannot hold null values.
            if(builder.length() == 0) {
                builder.append( key + "=" + String.valueOf( table.get( key ) ) );
            } else {
                builder.append( ", " + key + "=" + table.get( key ).toString() );
            }
        }

        return builder.toString();
    }

}
