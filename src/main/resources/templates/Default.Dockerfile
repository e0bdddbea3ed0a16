FROM tomcat:9-jdk17
LABEL name="{{IMAGE_NAME}}" source="{{IMAGE_DIR}}"
ENV WEBAPP={{WEBAPP}} RESOURCES_FOLDER={{RESOURCES_FOLDER}} LIBRARIES_FOLDER={{LIBRARIES_FOLDER}}
COPY {{CONTEXT_ROOT}} /{{CONTEXT_ROOT}}
COPY {{IMAGE_NAME}}.xml /usr/local/tomcat/conf/Catalina/localhost/{{IMAGE_NAME}}.xml
COPY server.xml /usr/local/tomcat/conf/server.xml
RUN cp {{RESOURCES_FOLDER}}/*.jks /usr/local/tomcat/conf/ || true
EXPOSE {{HTTP_PORT}} {{HTTPS_PORT}}
CMD ["catalina.sh", "run"]
