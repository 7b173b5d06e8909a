package com.landaren.combo.net

interface IConverter {
    /** Turns a value of a registered type into a request body. */
    interface RequestBodyConverter<T> : IConverter {
        fun convert(value: Any): T?
    }
}
