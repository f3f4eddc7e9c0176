/*
 * Holds one model's receiver data: header fields from ModelMetaData, the register Structs, a
 * picture kept as encoded bytes plus a lazily decoded Bitmap, and a servo list derived from the
 * registers. createServos scans the port map and each surface's associated axis to infer wingType
 * and tailType, then lists one Servos entry per surface output with a screen position and a tag.
 * The copy constructor rebuilds the registers from their byte forms but shares the picture bytes
 * and bitmap. Equality and hashing depend only on the name.
 */
package org.brinodex.programmer.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;

import org.brinodex.programmer.R;
import org.brinodex.programmer.activities.AS3XManager;

/**
 * A model: its header values, registers, picture and the servos drawn on the setup screens.
 * Models are equal when their names are equal.
 */
public class Model extends ModelMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Row 0 of each table is a header. V1 and V2 are indexed by modelCode; V2 codes 1..4 are the
     * receivers identified by checksum, 5 any other V2 receiver. Comn lists V1[1] then V2[1..].
     */
    public static final String[] ModelNames_V1 = {"Available Models", "Open Stock"};
    public static final String[] ModelNames_V2 = {"Available Models", "P51 S (Han5100)", "Night Visionaire",
            "Ultimate 2", "Conscendo S", "SAFE"};
    public static final String[] ModelNames_Comn = {"Available Models", "Open Stock", "P51 S (Han5100)",
            "Night Visionaire", "Ultimate 2", "Conscendo S", "SAFE"};
    /**
     * Each images table runs parallel to the name table with the same suffix. For example,
     * ModelNames_V2[3] is Ultimate 2 and images_V2[3] is wingtype_new_8, matching
     * ModelNames_Comn[4] and images_Comn[4].
     */
    public static final int[] images_V1 = {R.drawable.defaultimage, R.drawable.default_model_icon};
    public static final int[] images_V2 = {R.drawable.defaultimage, R.drawable.wingtype_new_0,
            R.drawable.wingtype_new_1, R.drawable.wingtype_new_8, R.drawable.wingtype_new_2, R.drawable.defaultimage};
    public static final int[] images_Comn = {R.drawable.defaultimage, R.drawable.default_model_icon,
            R.drawable.wingtype_new_0, R.drawable.wingtype_new_1, R.drawable.wingtype_new_8,
            R.drawable.wingtype_new_2, R.drawable.defaultimage};

    /**
     * Built by createServos from the registers; not saved.
     */
    public transient ArrayList<Servos> servoArray;

    // JPEG bytes of the picture, so it survives serialisation; image is the decoded copy.
    private volatile byte[] picture;
    /**
     * Being transient, image is null after deserialisation, and modelImage rebuilds it from
     * picture on first use.
     */
    private volatile transient Bitmap image;

    /**
     * Sets six receiver and transmitter channels and the mix names MIX 1 to MIX 6. It does not
     * create registerStruct; the other constructors do.
     */
    public Model() {
        numberOfChannels = 6;
        numberOfChannelsTransmitter = 6;
        mixNames = new ArrayList<>();
        for (int i = 1; i <= 6; i++)
            mixNames.add("MIX " + i);
    }

    /**
     * this() runs first so the channel counts and mix names are in place, then registers are
     * created fresh for the given code and version.
     */
    public Model(String name, int modelCode, int parameterVersion) {
        this();
        this.name = name;
        this.modelCode = modelCode;
        this.parameterVersion = parameterVersion;
        registerStruct = new Structs(null, null);
    }

    /**
     * The copy constructor does not call this(), so it copies every field itself. mixNames gets a
     * new list, so editing the copy's names leaves the original alone. servoArray is not copied;
     * call createServos on the copy.
     */
    public Model(Model o) {
        name = o.name;
        modelCode = o.modelCode;
        // A model without registers produces a copy without registers.
        if (o.registerStruct != null)
            registerStruct = new Structs(o.registerStruct.regs.getAsByte(), o.registerStruct.identity.getAsByte());
        parameterVersion = o.parameterVersion;
        wingType = o.wingType;
        tailType = o.tailType;
        numberOfChannels = o.numberOfChannels;
        numberOfChannelsTransmitter = o.numberOfChannelsTransmitter;
        mixNames = o.mixNames == null ? null : new ArrayList<>(o.mixNames);
        ModelUID = o.ModelUID;
        ProductCode = o.ProductCode;
        connectedReceiverVersion = o.connectedReceiverVersion;
        picture = o.picture;
        image = o.image;
    }

    /**
     * Back to factory registers for the given type; the caller then sends them to the receiver.
     */
    public void resetStruct(int modelCode, int parameterVersion) {
        // Name, picture and mix names are kept. servoArray still describes the old layout until
        // createServos runs again.
        this.modelCode = modelCode;
        this.parameterVersion = parameterVersion;
        registerStruct = new Structs(null, null);
        wingType = 0;
        tailType = 0;
    }

    public Bitmap modelImage() {
        // A list entry (name and version only) shows the picture stored in its file.
        if (registerStruct == null && name != null) {
            // The file path is fixed and named after the model. If no stored entry has that name,
            // the result is null.
            Model stored = new JsonProcessor("/sdcard/AS3XProgrammer/" + name).retrieveModelByIndex(name);
            return stored == null ? null : stored.image;
        }
        // The bitmap is decoded only once and cached. Later calls reuse it until
        // setModelImageBitmap replaces both fields.
        if (image == null && picture != null)
            image = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        return image;
    }

    public void setModelImageBitmap(Bitmap bitmap) {
        // The bytes and the bitmap are set together so the saved form and the cached image stay in
        // step. Passing null clears both.
        picture = bitmap == null ? null : new JsonProcessor().getBytesFromBitmap(bitmap);
        image = bitmap;
    }

    public void savePicture(Bitmap bitmap) {
        setModelImageBitmap(bitmap);
    }

    public static byte[] hexStringToByteArray(String s) {
        return JsonProcessor.hexStringToByteArray(s);
    }

    /**
     * Wingtype passes (density, width); the positions it gets are not used, so the height comes
     * from the display.
     */
    public void createServos(float density, int screenWidth) {
        // The display height is read through the static AS3XManager.mContext, so that context must
        // already be set.
        createServos(AS3XManager.mContext.getResources().getDisplayMetrics().heightPixels, screenWidth);
    }

    /**
     * Reads wingType and tailType back from the registers (the port map and each surface's axis,
     * as Wingtype writes them) and lists one servo per surface output; a single aileron channel
     * is drawn as both ailerons.
     */
    public void createServos(int screenHeight, int screenWidth) {
        ServoPositions p = new ServoPositions(screenWidth, screenHeight);
        // Each byte describes one output port; its CH_MASK bits give the channel driving that
        // port.
        byte[] ports = registerStruct.regs.servo.outputSurface2servo;
        // Holds one flag per possible axis code from 0 to 255; the & 0xFF on the axis byte keeps
        // the index in range.
        boolean[] axes = new boolean[256];
        int flaps = 0;
        for (int port = 0; port < ports.length; port++) {
            // & 0xFF turns the signed byte into 0..255, so the comparison with 0x82 and 0x83 below
            // can match.
            int b = ports[port] & 0xFF;
            // Only channels S1 to S8 are surface outputs; the surface index is the channel minus
            // CH_SURFACE_OFFSET.
            if ((b & Structs.CH_MASK) >= Structs.CH_S1 && (b & Structs.CH_MASK) <= Structs.CH_S8)
                axes[registerStruct.regs.surface[(b & Structs.CH_MASK) - Structs.CH_SURFACE_OFFSET].associatedAxis & 0xFF] = true;
            else if (b == 0x82 || b == 0x83)
                flaps++;
        }

        // The checks run in order: elevon axes win, then flaperon, then a second aileron pair,
        // then a single pair, and the flap-port count picks the variant. For example, a right-1
        // aileron axis with one flap port gives ACRO_WINGTYPE_2_AIL_1_FLAP, and with no aileron
        // axis and no flaps it gives ACRO_WINGTYPE_STANDARD.
        if (any(axes, Structs.CP_RP_RIGHT, Structs.CP_RNP_LEFT))
            wingType = Servos.ACRO_WINGTYPE_ELEVON;
        else if (any(axes, Structs.CP_FLAPPERON_POS_RIGHT, Structs.CP_FLAPPERON_NEG_LEFT))
            wingType = Servos.ACRO_WINGTYPE_FLAPERON;
        else if (axes[Structs.CP_R_RIGHT_2] || axes[Structs.CP_R_LEFT_2])
            wingType = Servos.ACRO_WINGTYPE_FOUR_AIL;
        else if (axes[Structs.CP_R_RIGHT_1] || axes[Structs.CP_R_LEFT_1])
            wingType = flaps == 0 ? Servos.ACRO_WINGTYPE_DUAL_AIL : flaps == 1 ? Servos.ACRO_WINGTYPE_2_AIL_1_FLAP : Servos.ACRO_WINGTYPE_2_AIL_2_FLAP;
        else
            wingType = flaps == 0 ? Servos.ACRO_WINGTYPE_STANDARD : flaps == 1 ? Servos.ACRO_WINGTYPE_1_AIL_1_FLAP : Servos.ACRO_WINGTYPE_1_AIL_2_FLAP;

        boolean dualElevator = axes[Structs.CP_P_RIGHT] || axes[Structs.CP_P_LEFT];
        boolean dualRudder = axes[Structs.CP_Y_RIGHT] || axes[Structs.CP_Y_LEFT];
        // Elevon wings only choose a rudder layout. Otherwise a V-tail axis beats dual elevator,
        // and dual rudder refines either elevator case.
        if (wingType == Servos.ACRO_WINGTYPE_ELEVON)
            tailType = dualRudder ? Servos.ACRO_TAILTYPE_DUALRUDDER : axes[Structs.CP_Y_CENTER] ? Servos.ACRO_TAILTYPE_RUDDER : Servos.ACRO_TAILTYPE_NORUDDER;
        else if (any(axes, Structs.CP_YP_RIGHT, Structs.CP_YNP_LEFT))
            tailType = Servos.ACRO_TAILTYPE_V_TAIL_A;
        else if (dualElevator)
            tailType = dualRudder ? Servos.ACRO_TAILTYPE_DUAL_RUD_ELE : Servos.ACRO_TAILTYPE_DUAL_ELE;
        else
            tailType = dualRudder ? Servos.ACRO_TAILTYPE_DUAL_RUD : Servos.ACRO_TAILTYPE_NORMAL;

        // Tags: 22/23 elevons and 26/27 V-tail are tested by the screens; the rest only need to
        // be unique and below the port tags (50+).
        servoArray = new ArrayList<>();
        // On a four-aileron wing, the right-1 and left-1 axes are drawn as the outer ailerons
        // instead of the plain ones.
        boolean four = wingType == Servos.ACRO_WINGTYPE_FOUR_AIL;
        // The second pass lists servos in port order. Flap-only ports are skipped here because
        // they fall outside S1..S8.
        for (int port = 0; port < ports.length; port++) {
            int b = ports[port] & Structs.CH_MASK;
            if (b < Structs.CH_S1 || b > Structs.CH_S8)
                continue;
            int s = b - Structs.CH_SURFACE_OFFSET;
            switch (registerStruct.regs.surface[s].associatedAxis & 0xFF) {
                case Structs.CP_R_CENTER:
                    servoArray.add(new Servos("L. AILERON", p.leftAileron, port, s, 20));
                    servoArray.add(new Servos("R. AILERON", p.rightAileron, port, s, 21));
                    break;
                case Structs.CP_R_RIGHT_1:
                    if (four)
                        servoArray.add(new Servos("R. OUT. AILERON", p.outterRightAileron, port, s, 33));
                    else
                        servoArray.add(new Servos("R. AILERON", p.rightAileron, port, s, 21));
                    break;
                case Structs.CP_R_RIGHT_2:
                    servoArray.add(new Servos("R. IN. AILERON", p.innerRightAileron, port, s, 31));
                    break;
                case Structs.CP_R_LEFT_1:
                    if (four)
                        servoArray.add(new Servos("L. OUT. AILERON", p.outterLeftAileron, port, s, 32));
                    else
                        servoArray.add(new Servos("L. AILERON", p.leftAileron, port, s, 20));
                    break;
                case Structs.CP_R_LEFT_2:
                    servoArray.add(new Servos("L. IN. AILERON", p.innerLeftAileron, port, s, 30));
                    break;
                case Structs.CP_P_CENTER:
                    servoArray.add(new Servos("ELEVATOR", p.elevator, port, s, 24));
                    break;
                case Structs.CP_P_RIGHT:
                    servoArray.add(new Servos("R. ELEVATOR", p.rightElevator, port, s, 25));
                    break;
                case Structs.CP_P_LEFT:
                    servoArray.add(new Servos("L. ELEVATOR", p.leftElevator, port, s, 28));
                    break;
                // A centre rudder is drawn at the right-rudder position with the same tag, 29, as
                // a right rudder.
                case Structs.CP_Y_CENTER:
                case Structs.CP_Y_RIGHT:
                    servoArray.add(new Servos("R. RUDDER", p.rightRudder, port, s, 29));
                    break;
                case Structs.CP_Y_LEFT:
                    servoArray.add(new Servos("L. RUDDER", p.leftRudder, port, s, 34));
                    break;
                case Structs.CP_RP_LEFT:
                case Structs.CP_RNP_LEFT:
                    servoArray.add(new Servos("L. ELEVON", p.leftElevon, port, s, 22));
                    break;
                case Structs.CP_RP_RIGHT:
                case Structs.CP_RNP_RIGHT:
                    servoArray.add(new Servos("R. ELEVON", p.rightElevon, port, s, 23));
                    break;
                // Flaperons reuse the aileron positions and tags 20 and 21. Axis codes with no
                // case add no servo.
                case Structs.CP_FLAPPERON_POS_LEFT:
                case Structs.CP_FLAPPERON_NEG_LEFT:
                    servoArray.add(new Servos("L. FLAPERON", p.leftAileron, port, s, 20));
                    break;
                case Structs.CP_FLAPPERON_POS_RIGHT:
                case Structs.CP_FLAPPERON_NEG_RIGHT:
                    servoArray.add(new Servos("R. FLAPERON", p.rightAileron, port, s, 21));
                    break;
                case Structs.CP_YP_LEFT:
                case Structs.CP_YNP_LEFT:
                    servoArray.add(new Servos("L. V-Tail", p.vTailLeft, port, s, 26));
                    break;
                case Structs.CP_YP_RIGHT:
                case Structs.CP_YNP_RIGHT:
                    servoArray.add(new Servos("R. V-Tail", p.vTailRight, port, s, 27));
                    break;
            }
        }
    }

    /**
     * The range is inclusive at both ends, and a range with from greater than to returns false.
     */
    private static boolean any(boolean[] axes, int from, int to) {
        for (int i = from; i <= to; i++)
            if (axes[i])
                return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof Model))
            return false;
        String other = ((Model) o).name;
        // A null name equals only another null name, so two unnamed models are equal.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same name gives the same hash, and a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }
}
