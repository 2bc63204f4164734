package app.pelnotix.core.store

interface Clock { fun nowMs(): Long }
