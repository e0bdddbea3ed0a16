/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * COLUMN keeps each attribute in its own column, SCHEMALESS keeps them together in one column.
 */
package com.hybris.kernel.engine.jdbc.config

enum PropertyStorageStrategy { COLUMN, SCHEMALESS }
