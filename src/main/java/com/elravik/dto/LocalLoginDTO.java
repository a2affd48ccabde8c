package com.elravik.dto;

import lombok.Data;

@Data
public class LocalLoginDTO {

    private String username;
    private String password;
}
