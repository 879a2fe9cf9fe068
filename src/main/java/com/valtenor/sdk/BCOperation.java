/*
 * Identifies an API operation by a type from a fixed enum. The type is read through a getter and
 * written through a setter; the subclasses define the rest.
 */
package com.valtenor.sdk;

/**
 * An operation of the SDK's cloud API; its type tells the callbacks what the answer holds.
 */
public abstract class BCOperation {
    /**
     * Covers app and credential verification, the lookup lists, beacons, sites, the app token and
     * insights.
     */
    public enum BCOperationType {
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS
    }

    /**
     * Null until setOperationType is called.
     */
    private BCOperationType operationType;

    public BCOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(BCOperationType operationType) {
        this.operationType = operationType;
    }
}
