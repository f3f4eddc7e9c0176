/*
 * Serializable holder for a model's descriptive data: name, codes, wing and tail type, channel
 * counts, mix names and register structure. Every field is public, and each getter and setter
 * reads or writes it directly with no checks or copying.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public class ModelMetaData implements java.io.Serializable {
    public String name;
    public int modelCode;
    public Structs registerStruct;

    /**
     * Starts as 0xFF until a setter or direct assignment changes it; connectedReceiverVersion
     * below starts at the same value.
     */
    public int parameterVersion = 0xFF;

    public int wingType;
    public int tailType;
    public int numberOfChannels;
    public int numberOfChannelsTransmitter;
    /**
     * Has no initializer, so it stays null until set; the getter returns the stored list itself,
     * so changes made through it affect this object.
     */
    public ArrayList<String> mixNames;
    // Model version key
    public long ModelUID = 0;
    /**
     * A newly created object starts with 0xD9 here.
     */
    public int ProductCode = 0xD9;
    public int connectedReceiverVersion = 0xFF;

    public Structs getRegisterStruct() {
        return registerStruct;
    }
    public void setRegisterStruct(Structs struct){
        this.registerStruct = struct;
    }
    public int getModelCode(){
        return modelCode;
    }
    public void setModelCode(int modelCode){
        this.modelCode = modelCode;
    }
    public int getParameterVersion() {
        return parameterVersion;
    }

    public void setParameterVersion(int parameterVersion) {
        this.parameterVersion = parameterVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public int getWingType() {
        return wingType;
    }

    public void setWingType(int wingType) {
        this.wingType = wingType;
    }
    public int getTailType() {
        return tailType;
    }

    public void setTailType(int tailType) {
        this.tailType = tailType;
    }
    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getNumberOfChannelsTransmitter() {
        return numberOfChannelsTransmitter;
    }

    public void setNumberOfChannelsTransmitter(int numberOfChannelsTransmitter) {
        this.numberOfChannelsTransmitter = numberOfChannelsTransmitter;
    }

    public ArrayList<String> getMixNames() {
        return mixNames;
    }

    public void setMixNames(ArrayList<String> mixNames) {
        this.mixNames = mixNames;
    }
    public long getModelUID() {
        return ModelUID;
    }

    public void setModelUID(long modelUID) {
        ModelUID = modelUID;
    }

    public int getProductCode() {
        return ProductCode;
    }

    public void setProductCode(int productCode) {
        ProductCode = productCode;
    }

    public int getConnectedReceiverVersion() {
        return connectedReceiverVersion;
    }

    public void setConnectedReceiverVersion(int connectedReceiverVersion) {
        this.connectedReceiverVersion = connectedReceiverVersion;
    }


}
