package com.elravik.dto;

import lombok.Data;

@Data
public class LocalPasswordUpdateDTO {

    private String password;
    private String currentPassword;
}
