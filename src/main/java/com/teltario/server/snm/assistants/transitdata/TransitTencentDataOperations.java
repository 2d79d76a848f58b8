package com.teltario.server.snm.assistants.transitdata;

/**
 * Provider rows of Tencent data; the shared row and data-row writing is in TransitDataOperations.
 */
public class TransitTencentDataOperations extends TransitDataOperations implements UserOperations, StreamItemOperations {
}
