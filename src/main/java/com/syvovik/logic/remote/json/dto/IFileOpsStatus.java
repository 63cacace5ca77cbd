/*
 * Marker interface with no methods; StatusDto and its subclasses implement it.
 */
package com.syvovik.logic.remote.json.dto;

public interface IFileOpsStatus {
}
