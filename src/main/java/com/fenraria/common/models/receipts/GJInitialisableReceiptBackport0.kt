package com.fenraria.common.models.receipts
